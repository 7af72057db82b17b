/*
 * Maps a row index to the key that the given function returns for the expense list at that
 * position.
 */
package org.dortador.project.ui.finance

import com.valriza.db.Expense_list

class ListsTabKeyLookup(
    private val key: (Expense_list) -> Any,
    private val items: List<Expense_list>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
