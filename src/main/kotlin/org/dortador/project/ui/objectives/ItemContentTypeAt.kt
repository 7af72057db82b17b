/*
 * Returns the content type of the item at an index.
 */
package org.dortador.project.ui.objectives

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
