/*
 * Soft-deletes the task by its id through the task repository.
 */
package org.dortador.project.ui.projects

import com.valriza.db.Task
import org.dortador.project.db.TeddRepositories

internal suspend fun softDeleteTask(
    repos: TeddRepositories,
    task: Task,
) {
    repos.tasks.softDelete(task.id)
}
