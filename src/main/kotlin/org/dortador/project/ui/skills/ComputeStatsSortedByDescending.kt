/*
 * Orders SkillStats by minutes, descending, by swapping the operands so the largest comes first.
 */
package org.dortador.project.ui.skills

internal class ComputeStatsSortedByDescending<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((b as SkillStats).minutes, (a as SkillStats).minutes)
}
