package org.dortador.project.ui.projects

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.nav.PillarTabs
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddNavRail

/** Expanded layout of the projects screen: nav rail, sidebar, main content, overlays and dialogs. */
@Composable
private fun ProjectsExpandedLayout(
    model: ProjectsModel,
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit,
) {
    // Local state, not kept in the model, so it resets to closed whenever this layout leaves
    // composition.
    var settingsOpen by remember { mutableStateOf(false) }
    // Read once per recomposition, so the edit and delete callbacks below act on the project that
    // was on screen.
    val selected = model.selectedProject

    // Box children draw in order, so each overlay below sits on top of everything before it, and
    // each Scrim comes just before the panel it dims behind.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(TeddTokens.bg)) {
            Row(Modifier.fillMaxSize()) {
                TeddNavRail(Section.Projects, onNavigate, onSettings = { settingsOpen = true })
                // Only orgs present in the current list can be expanded; the set is rebuilt on
                // every recomposition.
                ProjectsSidebar(
                    organizations = model.organizations,
                    projects = model.projects,
                    selectedProjectId = selected?.id,
                    expandedOrgIds = model.organizations.map { it.id }.filter { model.isOrgExpanded(it) }.toSet(),
                    onToggleOrg = { model.toggleOrg(it) },
                    onToggleProject = { model.toggleProject(it) },
                    onOpenOrgs = { model.orgsManagerOpen = true },
                    onNewProject = { model.openNewProject(it) },
                    repos = repos,
                )
                Column(Modifier.fillMaxSize().weight(1f)) {
                    PillarTabs(Section.Projects, onNavigate, false)
                    if (selected == null) {
                        ProjectsEmptyState()
                    } else {
                        ProjectMain(
                            project = selected,
                            selectedOrg = model.selectedOrg,
                            repos = repos,
                            view = model.view,
                            onSelectView = { model.view = it },
                            onSelectTab = { model.selectTab(it) },
                            onNewStatus = { model.statusFormMode = StatusFormMode.New },
                            onEditStatus = { model.statusFormMode = StatusFormMode.Edit(it) },
                            onDeleteStatus = { model.confirmDeleteStatus = it },
                            onEditProject = { model.projectFormMode = ProjectFormMode.Edit(selected) },
                            onDeleteProject = { model.confirmDeleteProject = selected },
                            dragState = model.dragState,
                            onOpenTask = { model.openTaskId = it.id },
                            skills = model.skills,
                            onSkill = { onNavigate(Section.Skills) },
                        )
                    }
                }
            }
        }

        if (model.orgsManagerOpen) {
            OrganizationsManagerDialog(
                organizations = model.organizations,
                onDismiss = { model.orgsManagerOpen = false },
                onSelect = { model.selectedOrgId = it.id },
                onRename = { model.renameOrg(it) },
                onSave = { pid, st, due -> model.updateProjectDetails(pid, st, due) },
            )
        }

        // Placed after the main content and the orgs dialog so these dialogs draw above them.
        ProjectsDialogs(model, repos)

        // Settings slide panel.
        Scrim(settingsOpen, onDismiss = { settingsOpen = false })
        // The slide offset lambda returns the full width, so the panel enters from and leaves past
        // the right edge: 280 ms in, 220 ms out.
        AnimatedVisibility(
            visible = settingsOpen,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally(tween(280)) { it },
            exit = slideOutHorizontally(tween(220)) { it },
        ) {
            SettingsSide(onClose = { settingsOpen = false }, onOpenProfile = { onNavigate(Section.Profile) })
        }

        // Drag ghost overlay.
        if (model.dragState.draggingTaskId != null && selected != null) {
            // Shown only while a task is dragged and a project is selected, because the ghost is
            // drawn against that project.
            DragGhostOverlay(model.dragState, selected, repos)
        }

        // Task panel (right-side slide panel).
        Scrim(model.openTaskId != null, onDismiss = { model.openTaskId = null })
        // The task panel shares the settings panel's edge and timings and is drawn after it, so it
        // covers settings if both are open.
        AnimatedVisibility(
            visible = model.openTaskId != null,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally(tween(280)) { it },
            exit = slideOutHorizontally(tween(220)) { it },
        ) {
            TaskPanel(
                repos = repos,
                taskId = model.openTaskId!!,
                onClose = { model.openTaskId = null },
                onDeleteRequest = { t -> model.confirmDeleteTask = t },
            )
        }
    }
}
