package org.dortador.project.ui.focus

import com.valriza.db.Pomodoro_item

private suspend fun FocusModel.onRunEnded(taskId: String?, run: TimerRun, item: Pomodoro_item) {
    // Use the task's skill, falling back to the last used skill.
    val carry = taskId?.let { skillOfTask[it] ?: lastUsedSkillId } ?: lastUsedSkillId
    // The session is stored with no reward claimed and completion as 1 or 0.
    val rowId = repos.focusSessions.record(
        startedAt = run.startedAt,
        endedAt = run.endedAt,
        plannedMinutes = run.minutes,
        claimedReward = 0,
        completed = if (run.completed) 1 else 0,
        taskId = taskId,
        skillId = carry,
    )
    // Only runs tied to a task with positive minutes add real minutes.
    if (taskId != null && run.minutes > 0) repos.tasks.addRealMinutes(taskId, run.minutes.toLong())
    // Set last, so sessionId is the row recorded above.
    finishedRun = FinishedRun(sessionId = rowId, run = run, quest = item, carryOverSkillId = carry)
}
