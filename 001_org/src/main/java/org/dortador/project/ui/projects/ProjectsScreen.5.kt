package org.dortador.project.ui.projects

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.valriza.db.ProjectStatus
import com.valriza.db.Task
import kotlinx.coroutines.flow.flowOf
import org.dortador.project.db.TeddRepositories

@Composable
private fun OpenTaskHost(
    model: ProjectsModel,
    repos: TeddRepositories,
    content: @Composable (Task, List<ProjectStatus>) -> Unit,
) {
    val project = model.selectedProject
    // With no selected project both lists stay empty, so content never runs.
    val statuses by (project?.let { repos.projectStatus.observeByProject(it.id) }
        ?: flowOf(emptyList())).collectAsState(emptyList())
    val tasks by (project?.let { repos.tasks.observeByProject(it.id) }
        ?: flowOf(emptyList())).collectAsState(emptyList())
    // Renders nothing until the tasks flow emits one matching openTaskId; the empty initial value
    // hides content on first composition.
    val task = tasks.firstOrNull { it.id == model.openTaskId }
    if (task != null) {
        content(task, statuses)
    }
}
