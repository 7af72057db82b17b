/*
 * Moves a milestone from one position to another within an objective.
 */
package org.dortador.project.ui.objectives

import com.valriza.db.Objective
import org.dortador.project.db.TeddRepositories

suspend fun reorderObjectiveMilestones(
    repos: TeddRepositories,
    objective: Objective,
    from: Int,
    to: Int
) {
    // The from and to values pass straight through, with no bounds checks here.
    repos.milestones.reorderInObjective(objective.id, from, to)
}
