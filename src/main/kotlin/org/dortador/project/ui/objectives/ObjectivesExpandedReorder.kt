/*
 * Moves one milestone within an objective's ordering by passing the objective id and both
 * positions to the milestone repository.
 */
package org.dortador.project.ui.objectives

import com.valriza.db.Objective
import org.dortador.project.db.TeddRepositories

suspend fun reorderObjectiveMilestones(repos: TeddRepositories, objective: Objective, from: Int, to: Int) {
    repos.milestones.reorderInObjective(objective.id, from, to)
}
