/*
 * Project step whose duration is derived from its actions, not stored.
 */
package org.dortador.project.parcours

data class ParcoursProjectPlan(
    override val code: String,
    override val title: String,
    val context: String?,
    val deliverables: List<String>,
    val levelName: String?,
    val levelDesc: String?,
    val actions: List<ParcoursActionPlan>,
) : ParcoursStepPlan {
    /**
     * No actions gives 0.
     */
    override val minutes: Int get() = actions.sumOf { it.minutes }
}
