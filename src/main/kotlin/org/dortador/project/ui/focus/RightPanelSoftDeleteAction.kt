/*
 * Does the same as the compact version: asks the repository to soft-delete this check id.
 */
package org.dortador.project.ui.focus

import org.dortador.project.db.TeddRepositories

internal suspend fun softDeleteRightPanelCheck(repos: TeddRepositories, id: String) {
    repos.pomodoroChecks.softDelete(id)
}
