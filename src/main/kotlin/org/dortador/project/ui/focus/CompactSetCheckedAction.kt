/*
 * Forwards one check id and its new checked state to the pomodoro checks repository.
 */
package org.dortador.project.ui.focus

import org.dortador.project.db.TeddRepositories

internal suspend fun setCompactChecked(repos: TeddRepositories, id: String, checked: Boolean) {
    repos.pomodoroChecks.setChecked(id, checked)
}
