package org.dortador.project.parcours

/** Un module du socle (durée : somme des durées de ses objectifs). */
data class ParcoursModulePlan(
    override val code: String,
    override val title: String,
    val summary: String?,
    val objectives: List<ParcoursObjectivePlan>,
) : ParcoursStepPlan {
    /**
     * No objectives gives 0.
     */
    override val minutes: Int get() = objectives.sumOf { it.minutes }
}
