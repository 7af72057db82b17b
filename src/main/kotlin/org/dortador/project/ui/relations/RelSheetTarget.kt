/*
 * Sealed set of targets a relations sheet can show. Every variant except the Protect object
 * carries a person id, which only Person allows to be null.
 */
package org.dortador.project.ui.relations

sealed class RelSheetTarget {
    class Person(val personId: String?) : RelSheetTarget()
    /**
     * Only personId is required; preset and repairs default to null and bad to false.
     */
    class Action(val personId: String, val preset: String? = null, val bad: Boolean = false, val repairs: String? = null) : RelSheetTarget()
    class Answer(val personId: String, val question: String?) : RelSheetTarget()
    class Link(val personId: String) : RelSheetTarget()
    object Protect : RelSheetTarget()
}
