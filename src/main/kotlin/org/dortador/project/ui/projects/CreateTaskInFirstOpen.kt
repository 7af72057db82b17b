/*
 * Creates a project task in the given status column and places it after the tasks already in that
 * column.
 */
package org.dortador.project.ui.projects

import com.valriza.db.ProjectStatus
import com.valriza.db.Task
import org.dortador.project.db.ParentKind
import org.dortador.project.db.TeddRepositories

internal suspend fun createTaskInFirstOpen(
    repos: TeddRepositories,
    projectId: String,
    firstOpen: ProjectStatus,
    byStatus: Map<String, List<Task>>,
    t: String,
) {
    // The order index is the column's current task count: a column holding three tasks gives the
    // new task 3, and a status missing from byStatus gives 0.
    val nextOrder = byStatus[firstOpen.id].orEmpty().size.toLong()
    repos.tasks.create(
        parentKind = ParentKind.Project,
        title = t,
        parentId = projectId,
        statusId = firstOpen.id,
        orderIndex = nextOrder,
    )
}
