/*
 * Moves one task from position from to position to inside the milestone's ordering, through the
 * task repository.
 */
package org.dortador.project.ui.objectives

import com.valriza.db.Milestone
import org.dortador.project.db.TeddRepositories

internal suspend fun reorder(repos: TeddRepositories, milestone: Milestone, from: Int, to: Int) {
    repos.tasks.reorderInMilestone(milestone.id, from, to)
}
