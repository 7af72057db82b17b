/*
 * Maps an index to the content type of the item at that position in the list it holds.
 */
package org.dortador.project.ui.projects

private class SwimlaneContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
