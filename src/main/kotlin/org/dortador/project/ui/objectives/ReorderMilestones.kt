package org.dortador.project.ui.objectives

import com.valriza.db.Objective
import org.dortador.project.db.TeddRepositories

/** Moves the objective's milestone at [from] to [to]. */
internal suspend fun reorderMilestones(repos: TeddRepositories, objective: Objective, from: Int, to: Int) {
    // Only the objective's id is used; from and to are passed through unchanged.
    repos.milestones.reorderInObjective(objective.id, from, to)
}
