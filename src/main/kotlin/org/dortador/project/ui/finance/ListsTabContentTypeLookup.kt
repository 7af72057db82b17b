/*
 * Maps a row index to the content type that the given function returns for the expense list at
 * that position.
 */
package org.dortador.project.ui.finance

import com.valriza.db.Expense_list

class ListsTabContentTypeLookup(
    private val contentType: (Expense_list) -> Any?,
    private val items: List<Expense_list>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
