/*
 * Saves a new progress value for an objective.
 */
package org.dortador.project.ui.objectives

import com.valriza.db.Objective
import org.dortador.project.db.TeddRepositories

suspend fun updateObjectiveProgress(repos: TeddRepositories, objective: Objective, next: Int) {
    // The Int is widened to Long, and it is not clamped or validated first.
    repos.objectives.updateProgress(objective.id, next.toLong())
}
