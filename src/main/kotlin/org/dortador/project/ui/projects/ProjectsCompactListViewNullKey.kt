/*
 * Key function that returns null for any item it is given.
 */
package org.dortador.project.ui.projects

private object ProjectsCompactListViewNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
