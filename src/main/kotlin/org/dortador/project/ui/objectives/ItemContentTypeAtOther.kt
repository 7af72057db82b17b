/*
 * Turns an item content-type selector into an index-based lookup over items.
 */
package org.dortador.project.ui.objectives

class ItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
