/*
 * Moves one milestone from position from to position to inside the objective's ordering, through
 * the milestone repository.
 */
package org.dortador.project.ui.objectives

import com.valriza.db.Objective
import org.dortador.project.db.TeddRepositories

private suspend fun reorder(
    repos: TeddRepositories,
    objective: Objective,
    from: Int,
    to: Int
) {
    repos.milestones.reorderInObjective(objective.id, from, to)
}
