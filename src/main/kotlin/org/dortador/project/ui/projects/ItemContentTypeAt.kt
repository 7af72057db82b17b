/*
 * Turns an item-based contentType function into a lookup by index into items.
 */
package org.dortador.project.ui.projects

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
