/*
 * Does the same as the compact version: forwards one check id and its checked state to the
 * repository.
 */
package org.dortador.project.ui.focus

import org.dortador.project.db.TeddRepositories

internal suspend fun setRightPanelChecked(repos: TeddRepositories, id: String, checked: Boolean) {
    repos.pomodoroChecks.setChecked(id, checked)
}
