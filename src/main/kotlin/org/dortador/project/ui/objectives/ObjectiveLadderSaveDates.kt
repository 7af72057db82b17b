/*
 * Saves a ladder bar's edited start and end dates through the repository that owns the bar.
 */
package org.dortador.project.ui.objectives

import org.dortador.project.db.TeddRepositories

internal suspend fun saveLadderDates(target: LadderDatesTarget, repos: TeddRepositories, start: String?, end: String?) {
    // Step bars update milestones, and other bars update tasks.
    if (target.isStep) repos.milestones.setDates(target.bar.id, start, end)
    else repos.tasks.setDates(target.bar.id, start, end)
}
