package org.dortador.project.parcours

/** Un objectif d'un module (durée : somme des durées de ses tâches). */
data class ParcoursObjectivePlan(
    val code: String,
    val title: String,
    val outcome: String?,
    val tasks: List<ParcoursTaskPlan>,
) {
    /**
     * No tasks gives 0.
     */
    val minutes: Int get() = tasks.sumOf { it.minutes }
}
