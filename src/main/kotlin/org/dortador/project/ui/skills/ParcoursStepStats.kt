/*
 * Bundles a parcours step with its objectives, task counts and next task, and derives planned
 * minutes, completion and a capped progress percentage from them.
 */
package org.dortador.project.ui.skills

import com.valriza.db.Objective
import com.valriza.db.Parcours_step
import com.valriza.db.Task

data class ParcoursStepStats(
    val step: Parcours_step,
    val objectives: List<Objective>,
    val doneMinutes: Int,
    val doneCount: Int,
    val totalCount: Int,
    val nextTask: Task?,
    val leaves: List<Task> = emptyList(),
) {
    val plannedMinutes: Int get() = step.planned_min.toInt()
    /**
     * A step with no tasks is never done.
     */
    val done: Boolean get() = totalCount > 0 && doneCount == totalCount
    /**
     * Integer division; a zero or negative plan gives 0, and 90 done of 60 planned gives 150,
     * capped to 100.
     */
    val percent: Int get() = if (plannedMinutes <= 0) 0 else ((doneMinutes * 100) / plannedMinutes).coerceIn(0, 100)
    val isProject: Boolean get() = step.kind == "projet"
}
