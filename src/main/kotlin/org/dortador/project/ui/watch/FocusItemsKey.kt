/*
 * Maps a list index to the key the given lambda computes for the item at that index.
 */
package org.dortador.project.ui.watch

import com.valriza.db.Pomodoro_item

class FocusItemsKey(private val key: (Pomodoro_item) -> Any, private val items: List<Pomodoro_item>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
