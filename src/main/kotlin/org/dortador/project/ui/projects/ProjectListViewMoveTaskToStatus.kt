package org.dortador.project.ui.projects

import com.valriza.db.Task

import org.dortador.project.db.TeddRepositories

/**
 * The order index is taken from the Task object as given, not read again.
 */
internal suspend fun moveTaskToStatus(repos: TeddRepositories, task: Task, newStatusId: String) {
    // The task keeps its current order index in the new status.
    repos.tasks.moveToStatus(task.id, newStatusId, task.order_index)
}
