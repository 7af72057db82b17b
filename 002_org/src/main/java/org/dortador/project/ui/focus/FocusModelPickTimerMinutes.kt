package org.dortador.project.ui.focus

import com.valriza.db.Pomodoro_session

/**
 * Applies the picked duration to the given session, if any, and stores it as the
 * timer state's planned minutes.
 */
private suspend fun FocusModel.pickTimerMinutes(s: Pomodoro_session?, m: Int) {
    if (s != null) repos.pomodoroSessions.setTimerMinutes(s.id, m.toLong())
    // Runs even without a session, so the timer state always takes the pick.
    repos.timerState.setPlannedMinutes(m)
}
