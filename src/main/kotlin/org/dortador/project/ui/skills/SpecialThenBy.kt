/*
 * Defers to the previous comparator, and breaks ties by ascending entry key.
 */
package org.dortador.project.ui.skills

internal class SpecialThenBy<T>(private val previous: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = previous.compare(a, b).takeIf { it != 0 } ?: compareValues((a as Map.Entry<String, Int>).key, (b as Map.Entry<String, Int>).key)
}
