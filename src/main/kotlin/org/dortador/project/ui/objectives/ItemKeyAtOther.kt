/*
 * Turns an item key selector into an index-based lookup over items.
 */
package org.dortador.project.ui.objectives

class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
