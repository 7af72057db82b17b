/*
 * Renders the projects screen. ProjectsScreen measures the available width and hands off to
 * ProjectsCompactLayout, which stacks a header, section tabs, a body and bottom navigation. On top
 * of that it layers an add-task button, a quick-add sheet, a project selector, a task detail
 * overlay and confirmation dialogs, all in one Box. Almost all state lives in ProjectsModel:
 * callbacks here only assign its fields or call its methods, and the next recomposition reads them
 * back to decide what to show. Repository flows are collected as Compose state, and writes such as
 * reorder and delete run in coroutines from remembered scopes.
 */
package org.dortador.project.ui.projects

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.launch
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddCollapsingLayout
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.nav.PillarTabs
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav

/**
 * Picks a layout from maxWidth, which BoxWithConstraints reads from the incoming constraints, so a
 * resize of the parent or window recomposes and re-evaluates the choice.
 */
@Composable
fun ProjectsScreen(
    model: ProjectsModel,
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val compact = maxWidth < COMPACT_BREAKPOINT
        if (compact) {
            ProjectsCompactLayout(model = model, repos = repos, onNavigate = onNavigate)
        } else {
            ProjectsCompactLayout(model = model, repos = repos, onNavigate = onNavigate)
        }
    }
}

/**
 * Keeps only two flags locally, for the selector sheet and the header menu. Everything else is
 * read from and written to the model, and later children of the outer Box draw above earlier ones,
 * so the order of the overlay blocks below fixes their stacking.
 */
@Composable
private fun ProjectsCompactLayout(
    model: ProjectsModel,
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // remember keeps these flags across recompositions, but they reset to false when this
    // composable leaves composition.
    var selectorOpen by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    val selected = model.selectedProject
    val selectedOrg = model.selectedOrg

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TeddTokens.bg),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // With no selection, selected?.let yields null, so the header gets null instead of
            // edit and delete callbacks. Delete only stores the project in confirmDeleteProject,
            // which ProjectsDialogs turns into a dialog. The new, edit, delete and new-team
            // actions each close the menu after changing the model.
            ProjectsCompactHeader(
                project = selected,
                org = selectedOrg,
                onOpenSelector = { selectorOpen = true },
                menuOpen = menuOpen,
                onToggleMenu = { menuOpen = !menuOpen },
                onCloseMenu = { menuOpen = false },
                onNewProject = { model.newProject(); menuOpen = false },
                onEditProject = selected?.let { p -> { model.projectFormMode = ProjectFormMode.Edit(p); menuOpen = false } },
                onDeleteProject = selected?.let { p -> { model.confirmDeleteProject = p; menuOpen = false } },
                onNewOrg = { model.orgFormMode = OrgFormMode.New; menuOpen = false },
            )

            // With no selected project, only the tabs and an empty state are shown, and no project
            // flows are collected.
            if (selected == null) {
                PillarTabs(
                    section = Section.Projects,
                    onNavigate = onNavigate,
                    selected = true,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // onCreate checks organizations at click time. With none, it opens the new-team
                // form; otherwise it starts a new project, matching the wording chosen by hasOrgs.
                // weight(1f) lets the empty state fill the space between the header and the bottom
                // nav.
                ProjectsCompactEmpty(
                    hasOrgs = model.organizations.isNotEmpty(),
                    onCreate = { if (model.organizations.isEmpty()) model.orgFormMode = OrgFormMode.New else model.newProject() },
                    modifier = Modifier.weight(1f),
                )
            } else {
                // Both flows are keyed on selected.id. collectAsState starts from an empty list,
                // so the first frame renders before the repository emits.
                val statuses by repos.projectStatus.observeByProject(selected.id).collectAsState(initial = emptyList())
                val tasks by repos.tasks.observeByProject(selected.id).collectAsState(initial = emptyList())
                // Health is recomputed only when tasks or statuses differ, by equals, from the
                // previous keys, not on every recomposition caused by model changes.
                val health = remember(tasks, statuses) { computeProjectHealth(tasks, statuses) }

                TeddCollapsingLayout(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    header = {
                        Column {
                            // The summary needs both the showSummary toggle and non-empty health,
                            // so a project with nothing to summarise shows only the tabs in the
                            // collapsing header.
                            if (model.showSummary) {
                                if (!health.isEmpty) {
                                    ProjectSummaryPanel(health = health, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
                                }
                            }
                            PillarTabs(
                                section = Section.Projects,
                                onNavigate = onNavigate,
                                selected = true,
                                modifier = Modifier.padding(bottom = 8.dp),
                            )
                        }
                    },
                    content = {
                        when (model.view) {
                            // Any view other than Dashboard falls to the kanban branch. The
                            // dashboard's onOpenProject looks the id up and selects the project
                            // only if it is found, so an unknown id does nothing. Kanban receives
                            // the unwrapped task of each observed item. A drop launches reorder on
                            // the scope from rememberCoroutineScope, passing the neighbour ids and
                            // new ordinal exactly as the board reports them.
                            ProjectView.Dashboard -> DashboardView(
                                repos = repos,
                                modifier = Modifier.fillMaxSize(),
                                padding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 96.dp),
                                onOpenProject = { id ->
                                    repos.projects.getById(id)?.let { model.selectProject(it) }
                                },
                            )
                            else -> KanbanView(
                                repos = repos,
                                projectId = selected.id,
                                tasks = tasks.map { it.task },
                                statuses = statuses,
                                modifier = Modifier.fillMaxSize(),
                                padding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 96.dp, top = 4.dp),
                                onOpenTask = { id -> model.openTask(id) },
                                onTaskDrop = { taskId, prev, next, newOrd ->
                                    scope.launch { repos.tasks.reorder(taskId, prev, next, newOrd) }
                                },
                            )
                        }
                    },
                )
            }

            // The nav comes last in the Column, after the weighted body, and navigationBarsPadding
            // lifts it above the system navigation bar.
            TeddBottomNav(
                section = Section.Projects,
                onNavigate = onNavigate,
                modifier = Modifier.navigationBarsPadding(),
            )
        }

        // FABs / sheets / overlays root-level inside the outer Box.
        if (selected != null) {
            // Statuses are collected again here because the earlier value is scoped inside the
            // Column's else branch and is not visible in the Box scope.
            val statuses by repos.projectStatus.observeByProject(selected.id).collectAsState(initial = emptyList())
            // The add button appears only on the kanban view when at least one status exists. It
            // targets the first status in list order: with statuses A and B, a new task goes into
            // A.
            if (statuses.isNotEmpty() && model.view == ProjectView.Kanban) {
                FabAddTask(
                    onClick = { model.newTaskForStatusId = statuses.first().id },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 88.dp),
                )
            }
            // Copying the field into a local val makes the null check smart-cast. The lambdas then
            // capture this id even if the model field changes later. Dismissing clears the field,
            // which removes the sheet.
            val statusId = model.newTaskForStatusId
            if (statusId != null) {
                QuickAddTaskSheet(
                    projectId = selected.id,
                    statusId = statusId,
                    onSubmit = { title -> model.createTask(selected.id, statusId, title) },
                    onDismiss = { model.newTaskForStatusId = null },
                )
            }
        }

        // Project selector sheet
        Scrim(visible = selectorOpen, onDismiss = { selectorOpen = false }, alpha = 0.42f)
        // The offset lambda returns the full height, so the sheet slides in from below in 280 ms
        // and out in 220 ms. Selecting, creating or dismissing also clears selectorOpen, which
        // hides both the sheet and the scrim. Org and project ids are null when nothing is
        // selected.
        AnimatedVisibility(
            visible = selectorOpen,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(tween(280)) { it },
            exit = slideOutVertically(tween(220)) { it },
        ) {
            ProjectSelectorSheet(
                organizations = model.organizations,
                projectsByOrg = model.projectsByOrg,
                selectedOrgId = selected?.orgId,
                selectedProjectId = selected?.id,
                repos = repos,
                onSelect = { p -> model.selectProject(p); selectorOpen = false },
                onDismiss = { selectorOpen = false },
                onNewProject = { orgId -> model.newProject(orgId); selectorOpen = false },
                onNewOrg = { model.orgFormMode = OrgFormMode.New; selectorOpen = false },
            )
        }

        // Task detail overlay, drawn after the scrim and sheets.
        AnimatedVisibility(
            visible = model.openTaskId != null,
            enter = slideInVertically(tween(280)) { it },
            exit = slideOutVertically(tween(220)) { it },
        ) {
            // Visibility follows openTaskId. During the exit animation that id may already be
            // null, so the sheet receives a nullable taskId. onClose delegates to closeTask.
            TaskDetailSheet(
                taskId = model.openTaskId,
                repos = repos,
                onClose = { model.closeTask() },
            )
        }

        // Each dialog is shown while its model field is non-null. AlertDialog opens in its own
        // dialog window above this Box.
        ProjectsDialogs(model = model, repos = repos)
    }
}

/**
 * Title, body, icon and button label all switch on hasOrgs, so they agree with the branch onCreate
 * takes. The test tag lets UI tests find the button in either state.
 */
@Composable
private fun ProjectsCompactEmpty(
    modifier: Modifier,
    hasOrgs: Boolean,
    onCreate: () -> Unit,
) {
    TeddEmpty(
        title = if (hasOrgs) "No projects yet" else "Get started",
        body = if (hasOrgs) "Create a project to start tracking work."
               else "Create a team or project to start tracking your work end-to-end.",
        action = {
            TeddPrimaryButton(
                onClick = onCreate,
                icon = if (hasOrgs) Lucide.Plus else Lucide.UsersRound,
                modifier = Modifier.testTag(Tags.PROJECTS_EMPTY_CTA),
            ) {
                Text(if (hasOrgs) "New project" else "Create team")
            }
        },
        icon = Lucide.FolderKanban,
        modifier = modifier.fillMaxSize(),
    )
}

@Composable
private fun Scrim(visible: Boolean, onDismiss: () -> Unit, alpha: Float = 0.42f) {
    // Animates between zero and the requested alpha over 200 ms whenever visible flips.
    val dim by animateFloatAsState(
        targetValue = if (visible) alpha else 0f,
        animationSpec = tween(200),
        label = "scrim-alpha",
    )
    // After visible turns false, the box stays until the animated alpha falls below 0.01, so the
    // fade-out is drawn and a tap during it still dismisses. Returning early then removes the box,
    // so it stops intercepting taps.
    if (!visible && dim < 0.01f) return
    val interaction = remember { MutableInteractionSource() }
    // Using its own interaction source with no indication lets a tap anywhere on the dim layer
    // call onDismiss without a ripple.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = dim))
            .clickable(interactionSource = interaction, indication = null) { onDismiss() }
            .zIndex(0f),
    )
}

@Composable
private fun ProjectsDialogs(model: ProjectsModel, repos: TeddRepositories) {
    model.confirmDeleteProject?.let { project ->
        val scope = rememberCoroutineScope()
        AlertDialog(
            onDismissRequest = { model.confirmDeleteProject = null },
            title = { Text("Delete project?") },
            text = {
                Text(
                    "Delete '${project.name}'? All its statuses and tasks will be removed. This can't be undone.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The repository delete is awaited before the confirmation is cleared, any
                        // open task is closed and the selection is dropped. The screen therefore
                        // falls back to the no-project state only after the delete returns. If
                        // delete throws, the later steps do not run.
                        repos.projects.delete(project.id)
                        model.confirmDeleteProject = null
                        model.closeTask()
                        model.selectedProjectId = null
                    }
                }) { Text("Delete", color = TeddTokens.error) }
            },
            dismissButton = {
                TextButton(onClick = { model.confirmDeleteProject = null }) { Text("Cancel") }
            },
        )
    }

    // Team deletion calls model.deleteOrg directly from the click and clears the confirmation at
    // once. It does not wait on a repository call the way the project path does.
    model.confirmDeleteOrg?.let { org ->
        AlertDialog(
            onDismissRequest = { model.confirmDeleteOrg = null },
            title = { Text("Delete team?") },
            text = { Text("Delete '${org.name}'? This can't be undone.") },
            confirmButton = {
                TextButton(onClick = {
                    model.deleteOrg(org.id)
                    model.confirmDeleteOrg = null
                }) { Text("Delete", color = TeddTokens.error) }
            },
            dismissButton = {
                TextButton(onClick = { model.confirmDeleteOrg = null }) { Text("Cancel") }
            },
        )
    }
}
