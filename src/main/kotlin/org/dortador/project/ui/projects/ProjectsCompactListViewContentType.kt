/*
 * Turns a function that maps an item to its content type into a lookup by index over a fixed item
 * list.
 */
package org.dortador.project.ui.projects

private class ProjectsCompactListViewContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
