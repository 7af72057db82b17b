/*
 * Maps a list index to the content type the given lambda returns for the item at that index.
 */
package org.dortador.project.ui.watch

import com.valriza.db.Pomodoro_item

class FocusItemsContentType(
    private val contentType: (Pomodoro_item) -> Any?,
    private val items: List<Pomodoro_item>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
