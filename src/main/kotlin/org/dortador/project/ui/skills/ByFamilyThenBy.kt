/*
 * Applies the previous comparator first, and only when it returns zero orders the map entries by
 * key in ascending String order, so ties sort alphabetically.
 */
package org.dortador.project.ui.skills

internal class ByFamilyThenBy<T>(private val previous: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
            val previousCompare = previous.compare(a, b)
            if (previousCompare != 0) return previousCompare
            val entryA = a as Map.Entry<String, List<SkillStats>>
            val entryB = b as Map.Entry<String, List<SkillStats>>
            return compareValues(entryA.key, entryB.key)
        }
}
