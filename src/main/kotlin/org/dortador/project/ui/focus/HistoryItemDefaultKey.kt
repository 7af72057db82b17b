/*
 * Key function that ignores its argument and always returns null.
 */
package org.dortador.project.ui.focus

object HistoryItemDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
