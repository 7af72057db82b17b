package org.dortador.project.ui.focus

/** Une session de minuteur. */
data class TimerRun(
    val startedAt: Long,
    val endedAt: Long,
    val minutes: Int,
    val plannedMinutes: Int,
    val itemId: String?,
    val completed: Boolean,
)
