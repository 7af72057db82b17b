/*
 * Stores a new task under the milestone, then reports the creation to the progress repository
 * using that milestone's id.
 */
package org.dortador.project.ui.objectives

import androidx.compose.runtime.MutableState
import com.valriza.db.Milestone
import org.dortador.project.db.ParentKind
import org.dortador.project.db.TeddRepositories

private suspend fun createTask2(
    repos: TeddRepositories,
    milestone: Milestone,
    t: String,
    newTaskMinutes: MutableState<Int?>
) {
    repos.tasks.create(
        parentKind = ParentKind.Milestone,
        parentId = milestone.id,
        title = t,
        estimatedMinutes = newTaskMinutes.value?.toLong()
    )
    repos.progress.onTaskCreated(milestone.id)
}
