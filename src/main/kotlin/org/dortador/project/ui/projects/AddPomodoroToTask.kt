/*
 * Adds a task to the pomodoro list as a project_task source item for TODAY_ISO, and sets the
 * task's pool date only when an item is created.
 */
package org.dortador.project.ui.projects

import com.valriza.db.Task
import org.dortador.project.db.TODAY_ISO
import org.dortador.project.db.TeddRepositories

internal suspend fun addPomodoroToTask(
    repos: TeddRepositories,
    task: Task,
) {
    val today = TODAY_ISO
    val created = repos.pomodoro.addFromSource(today, "project_task", task.id)
    if (created != null) {
        repos.tasks.setPomodoroPool(task.id, today)
    }
}
