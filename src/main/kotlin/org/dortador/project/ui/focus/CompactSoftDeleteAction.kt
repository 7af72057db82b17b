/*
 * Asks the pomodoro checks repository to soft-delete the check with this id.
 */
package org.dortador.project.ui.focus

import org.dortador.project.db.TeddRepositories

internal suspend fun softDeleteCompactCheck(repos: TeddRepositories, id: String) {
    repos.pomodoroChecks.softDelete(id)
}
