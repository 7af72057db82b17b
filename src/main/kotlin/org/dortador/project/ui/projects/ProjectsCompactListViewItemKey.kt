/*
 * Turns a function that maps an item to its key into a lookup by index over the list it holds.
 */
package org.dortador.project.ui.projects

private class ProjectsCompactListViewItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
