/*
 * Maps an index to the key of the item at that position in the list it holds.
 */
package org.dortador.project.ui.projects

private class SwimlaneItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
