package org.dortador.project.ui.projects

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.valriza.db.Project
import com.valriza.db.ProjectStatus
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddTokens

@Composable
private fun AnimatedVisibilityScope.ProjectSelectorPanel(
    model: ProjectsModel,
    selected: Project?,
    repos: TeddRepositories,
    selectorOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Every callback except onDismiss acts first and then closes the sheet, so the sheet never
    // stays open over a new selection, project or organization form. selectedProjectId is null
    // when no project is selected.
    ProjectSelectorSheet(
        organizations = model.organizations,
        projects = model.projects,
        selectedProjectId = selected?.id,
        repos = repos,
        onSelectProject = {
            model.selectedProjectId = it.id
            selectorOpen.value = false
        },
        onDismiss = { selectorOpen.value = false },
        onCreateProject = {
            model.newProject(it)
            selectorOpen.value = false
        },
        onCreateOrganization = {
            model.orgFormMode = OrgFormMode.New
            selectorOpen.value = false
        },
        onEditOrganization = {
            model.orgFormMode = OrgFormMode.Edit(it)
            selectorOpen.value = false
        },
    )
}

@Composable
private fun AnimatedVisibilityScope.OpenTaskSection(
    model: ProjectsModel,
    repos: TeddRepositories,
) {
    OpenTaskHost(model, repos) { task, statuses ->
        TaskDetailPanel(
            task = task,
            statuses = statuses,
            onBack = { model.openTaskId = null },
            onSave = { title, description, status, priority, due ->
                model.updateTask(task, title, description, status, priority, due)
            },
            onDelete = { model.deleteTask(task) },
            modifier = Modifier
                .fillMaxSize()
                .background(TeddTokens.bg)
                .statusBarsPadding()
                .navigationBarsPadding(),
            animatedContent = true,
        )
    }
}

private fun createTaskFromTitle(model: ProjectsModel, selected: Project, statusId: String, title: String) {
    model.createTask(selected.id, statusId, title)
}

private fun readStatuses(statuses: State<List<ProjectStatus>>): List<ProjectStatus> = statuses.value

private fun sameIntFirst(it: Int): Int = it

private fun sameIntSecond(it: Int): Int = it

private fun sameIntThird(it: Int): Int = it

private fun sameIntFourth(it: Int): Int = it

private fun isSelectorOpen(selectorOpen: androidx.compose.runtime.MutableState<Boolean>): Boolean = selectorOpen.value

private fun setSelectorOpen(selectorOpen: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    selectorOpen.value = value
}

private fun isMenuOpen(menuOpen: androidx.compose.runtime.MutableState<Boolean>): Boolean = menuOpen.value

private fun setMenuOpen(menuOpen: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    menuOpen.value = value
}
