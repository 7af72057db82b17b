/*
 * Soft-deletes a milestone and then tells progress tracking that its objective changed.
 */
package org.dortador.project.ui.objectives

import org.dortador.project.db.TeddRepositories

suspend fun deleteMilestone(repos: TeddRepositories, id: String, objectiveId: String) {
    repos.milestones.softDelete(id)
    // This runs only after softDelete returns, so if the delete throws, progress is never
    // notified.
    repos.progress.onMilestoneChanged(objectiveId)
}
