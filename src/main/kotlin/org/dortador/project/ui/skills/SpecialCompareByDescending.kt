/*
 * Orders string-to-count entries by value, descending, so the highest count comes first.
 */
package org.dortador.project.ui.skills

internal class SpecialCompareByDescending<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((b as Map.Entry<String, Int>).value, (a as Map.Entry<String, Int>).value)
}
