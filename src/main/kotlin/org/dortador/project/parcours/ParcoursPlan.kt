/*
 * Holds a competence's steps and warnings, and derives every total on demand by filtering steps
 * into modules or projects and summing minutes or nested counts. Nothing is cached, so each getter
 * re-walks the lists on every read.
 */
package org.dortador.project.parcours

/**
 * Structured view of a competence's parcours, ready for any consumer.
 */
data class ParcoursPlan(
    val slug: String?,
    val competence: String,
    val steps: List<ParcoursStepPlan>,
    val warnings: List<String>,
) {
    val modules: List<ParcoursModulePlan> get() = steps.filterIsInstance<ParcoursModulePlan>()
    val projects: List<ParcoursProjectPlan> get() = steps.filterIsInstance<ParcoursProjectPlan>()

    val totalMinutes: Int get() = steps.sumOf { it.minutes }
    val socleMinutes: Int get() = modules.sumOf { it.minutes }
    val projectMinutes: Int get() = projects.sumOf { it.minutes }

    val objectiveCount: Int get() = modules.sumOf { it.objectives.size }
    val taskCount: Int get() = modules.sumOf { m -> m.objectives.sumOf { it.tasks.size } }
    val microCount: Int get() = modules.sumOf { m ->
        m.objectives.sumOf { o -> o.tasks.sumOf { it.micros.size } }
    }
    val actionCount: Int get() = projects.sumOf { it.actions.size }

    /** Minutes summed by **kind** across all micros. */
    val minutesByKind: Map<String, Int> get() {
        val out = mutableMapOf<String, Int>()
        for (m in modules) for (o in m.objectives) for (t in o.tasks) for (mi in t.micros) {
            // Accumulates per kind, so two micros of kind "x" with 10 and 5 minutes give 15 under
            // "x". Kinds without micros are absent rather than 0.
            out[mi.kind] = (out[mi.kind] ?: 0) + mi.minutes
        }
        return out
    }
}
