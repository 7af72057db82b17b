/*
 * Groups strings by themselves, so grouping operations such as eachCount tally each distinct
 * string.
 */
package org.dortador.project.ui.notes

private class SpecialGrouping(private val list: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = list.iterator()
    override fun keyOf(element: String): String = element
}
