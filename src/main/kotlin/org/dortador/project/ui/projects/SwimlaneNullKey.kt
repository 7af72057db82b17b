/*
 * Key function that ignores its item and returns null every time.
 */
package org.dortador.project.ui.projects

private object SwimlaneNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
