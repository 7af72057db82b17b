/*
 * Creates a new task under a project in the chosen status column.
 */
package org.dortador.project.ui.projects

import com.valriza.db.ProjectStatus
import com.valriza.db.Task

import org.dortador.project.db.ParentKind
import org.dortador.project.db.TeddRepositories

internal suspend fun addTaskToStatus(repos: TeddRepositories, status: ProjectStatus, tasksInStatus: List<Task>, title: String, projectId: String) {
    // The order index is the column's current task count, so a column holding 3 tasks gives the
    // new task index 3.
    repos.tasks.create(
        ParentKind.Project, parentId = projectId,
        title = title, statusId = status.id,
        orderIndex = tasksInStatus.size.toLong(),
    )
}
