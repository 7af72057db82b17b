/*
 * Adds a task to today's pomodoro pool and stamps that date on the task.
 */
package org.dortador.project.ui.projects

import com.valriza.db.Task

import org.dortador.project.db.TODAY_ISO
import org.dortador.project.db.TeddRepositories

internal suspend fun setPomodoroPoolForTask(repos: TeddRepositories, task: Task) {
    val date = TODAY_ISO
    // When addFromSource returns null, the task is left unstamped.
    val entryId = repos.pomodoro.addFromSource(date, "project_task", task.id) ?: return
    repos.tasks.setPomodoroPool(task.id, date)
}
