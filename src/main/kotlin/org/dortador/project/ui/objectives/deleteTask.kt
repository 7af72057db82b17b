/*
 * Soft-deletes the task, then notifies progress for the milestone passed in, which the caller must
 * match to the task.
 */
package org.dortador.project.ui.objectives

import com.valriza.db.Milestone
import com.valriza.db.Task
import org.dortador.project.db.TeddRepositories

internal suspend fun deleteTask(
    repos: TeddRepositories,
    t: Task,
    milestone: Milestone
) {
    repos.tasks.softDelete(t.id)
    repos.progress.onTaskDeleted(milestone.id)
}
