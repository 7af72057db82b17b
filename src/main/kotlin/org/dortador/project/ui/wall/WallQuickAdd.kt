package org.dortador.project.ui.wall

import org.dortador.project.db.TODAY_ISO
import org.dortador.project.db.TeddRepositories

/** Adds a quick pomodoro for today titled [title]. Call from a background coroutine. */
suspend fun addQuickPomodoro(repos: TeddRepositories, title: String) {
    // The date is always TODAY_ISO; callers cannot pick another day.
    repos.pomodoro.addQuick(TODAY_ISO, title)
}
