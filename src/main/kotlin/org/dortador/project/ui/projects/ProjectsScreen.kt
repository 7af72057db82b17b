/*
 * Renders the projects screen and picks a phone layout or a wide layout from the window class.
 * Both layouts read and write one ProjectsModel. Its fields, such as selectedProjectId, view,
 * openTaskId, taskDraft and the form-mode and confirm-delete fields, decide which content, panel
 * or dialog is drawn. Most callbacks here only set those fields or call model methods, and the
 * composables read them back on the next recomposition. Statuses and tasks of the selected project
 * come from repository flows collected as Compose state, so the board, progress and panels repaint
 * when rows change. Overlays sit in a Box in the order they are declared, so later ones are drawn
 * above earlier ones.
 */
package org.dortador.project.ui.projects

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.flow.flowOf
import org.dortador.project.ui.nav.TeddBottomNav
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Organization
import com.valriza.db.Project
import com.valriza.db.ProjectStatus
import com.valriza.db.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.nav.NavIntent
import org.dortador.project.ui.nav.PillarTabs
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.settings.SettingsScreen

/**
 * Entry screen for projects.
 * @param initialView the project view that is shown first.
 * @param initialTaskId id of the task that is opened first, or null for none.
 */
@Composable
fun ProjectsScreen(
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit = {},
    modifier: Modifier = Modifier,
    initialView: ProjectView = ProjectView.Kanban,
    initialTaskId: String? = null,
) {
    val model = rememberProjectsModel(repos)
    // Applies the initial view and task once per model instance.
    remember(model) {
        // Because this runs inside remember keyed on the model, a later change to initialView or
        // initialTaskId for the same model is not applied. Only a new model instance picks them up
        // again.
        model.view = initialView
        model.openTaskId = initialTaskId
    }
    // Selects a project that navigation asked for, if any.
    LaunchedEffect(Unit) {
        // The Unit key makes this run once when the screen enters composition, not on each
        // recomposition. A null result leaves the current selection unchanged.
        NavIntent.consumeProject()?.let { model.selectedProjectId = it }
    }

    // The caller's modifier is extended with fillMaxSize before it is passed on. The window class
    // is handed to the content lambda and re-evaluated when the window changes.
    WithWindowClass(modifier.fillMaxSize()) { wc ->
        projectsScreenContent(model, repos, onNavigate, wc)
    }
}

/**
 * Switching between the two layouts swaps whole subtrees, so state remembered inside one layout is
 * dropped when the window class crosses the Compact boundary. This includes the settings flag and
 * the pager position.
 */
@Composable
private fun projectsScreenContent(
    model: ProjectsModel,
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit,
    wc: WindowClass,
    ) {
        // Compact windows get the phone layout (pager of columns); wider ones the sidebar and board.
        if (wc == WindowClass.Compact) {
            ProjectsCompactLayout(model, repos, onNavigate)
        } else {
            ProjectsExpandedLayout(model, repos, onNavigate)
        }
    }

/** Expanded layout of the projects screen: nav rail, sidebar, main content, overlays and dialogs. */
@Composable
private fun ProjectsExpandedLayout(
    model: ProjectsModel,
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit,
) {
    // The settings flag is local to the wide layout and is not stored in the model. It resets to
    // closed whenever this layout leaves composition.
    val settingsOpen = remember { mutableStateOf(false) }
    val selected = model.selectedProject

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(TeddTokens.bg)) {
            Row(Modifier.fillMaxSize()) {
                TeddNavRail(Section.Projects, onNavigate, { settingsOpen.value = true })
                // The set of expanded organization ids is rebuilt on each recomposition by asking
                // the model about every organization. For example, with organizations a, b and c
                // where only b is expanded, the sidebar gets {b}. Picking a project sets
                // selectedProjectId, and the model resolves it into selectedProject, which is read
                // above.
                ProjectsSidebar(
                    organizations = model.organizations,
                    projects = model.projects,
                    selectedProjectId = selected?.id,
                    expandedOrgIds = model.organizations.map { it.id }.filter { model.isOrgExpanded(it) }.toSet(),
                    onToggleOrg = { model.toggleOrg(it) },
                    onToggleProject = { model.selectedProjectId = it.id },
                    onOpenOrgs = { model.orgsManagerOpen = true },
                    onNewProject = { model.newProject(it) },
                    repos = repos,
                )
                // The weight gives this column the width left after the nav rail and the sidebar.
                Column(Modifier.fillMaxSize().weight(1f)) {
                    PillarTabs(Section.Projects, onNavigate, false)
                    if (selected == null) {
                        ProjectsEmptyState()
                    } else {
                        // The edit and delete lambdas capture the selected project already checked
                        // non-null in this composition. The status and project callbacks only set
                        // model fields, and ProjectsDialogs reads those fields to show the
                        // matching form or prompt.
                        ProjectMain(
                            project = selected,
                            selectedOrg = model.selectedOrg,
                            repos = repos,
                            view = model.view,
                            onSelectView = { model.view = it },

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
            // Choosing an organization selects the first project whose organization_id matches it.
            // An organization without projects yields null, which clears the selection and brings
            // up the empty state.
            OrganizationsManagerDialog(
                organizations = model.organizations,
                onDismiss = { model.orgsManagerOpen = false },
                onSelect = { org -> model.selectedProjectId = model.projects.firstOrNull { it.organization_id == org.id }?.id },
                onRename = { model.orgFormMode = OrgFormMode.Edit(it) },
                onNew = { model.orgFormMode = OrgFormMode.New },
                onDelete = { model.confirmDeleteOrg = it },
            )
        }

        // Declared after the main content so any open form or confirmation sits above the sidebar
        // and board. The compact layout renders the same dialogs.
        ProjectsDialogs(model, repos)

        // Settings slide panel.
        Scrim(settingsOpen.value, onDismiss = { settingsOpen.value = false })
        // The offset lambda returns the full width, so the panel starts just off the right edge
        // and slides in over 280 ms and out over 220 ms. The scrim is declared first and sits
        // under the panel, so a tap outside the panel lands on the scrim and closes settings.
        AnimatedVisibility(
            visible = settingsOpen.value,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally(tween(280)) { it },
            exit = slideOutHorizontally(tween(220)) { it },
        ) {
            ExpandedSettingsPanel(onNavigate, settingsOpen)
        }

        // Drag ghost overlay.
        if (model.dragState.draggingTaskId != null && selected != null) {
            // The ghost is drawn only while the drag state holds a task id and a project is
            // selected. Declared late, it floats above the board and the settings panel.
            DragGhostOverlay(model.dragState, selected, repos)
        }

        // Task panel (right-side slide panel).
        Scrim(model.openTaskId != null, onDismiss = { model.openTaskId = null })
        // Visibility follows openTaskId alone. Clearing it from the panel's back action or from
        // the scrim plays the exit slide, and setting it from a card opens the panel.
        AnimatedVisibility(
            visible = model.openTaskId != null,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally(tween(280)) { it },
            exit = slideOutHorizontally(tween(220)) { it },
        ) {
            ExpandedTaskPanel(model, repos)
        }
    }
}

// Body of the compact projects layout: a header row with the view toggle,
// then either the Kanban pager (one page per status) or the list view.
@Suppress("VariableNaming", "LongMethod", "LongParameterList", "LambdaParameterEventTrailing")
@Composable
private fun ProjectsCompactLayoutBody(
    model: ProjectsModel,
    statusesState: State<List<ProjectStatus>>,
    tasksState: State<List<Task>>,
    scope: CoroutineScope,
    repos: TeddRepositories,
    selected: Project,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 14.dp, end = 16.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Tâches",
                modifier = Modifier.weight(1f),
                color = TeddTokens.ink,
                style = TeddType.bodyStrong,
            )
            ProjectViewToggle(model.view, onSelected = { model.view = it })
        }
        // The header row stays in place for both views; only the area under it switches on the
        // model's view.
        when (model.view) {
            ProjectView.Kanban -> {
                // With no columns there is nothing to page through, so a create-column prompt
                // replaces the pills and pager.
                if (statusesState.value.isEmpty()) {
                    ProjectsCompactNoColumn(modifier = Modifier.weight(1f), onCreate = { model.statusFormMode = StatusFormMode.New })
                } else {
                    // The page-count lambda reads the state each time it is called, so the count
                    // follows the status list as columns are added or removed. The pager state is
                    // remembered inside this branch, so it is forgotten when the List view or the
                    // no-column prompt replaces it, and the pager starts again at page 0.
                    val pagerState = rememberPagerState { statusesState.value.size }
                    val statuses = statusesState.value
                    // The task count scans every task of the project on each call. For example,
                    // tasks with status ids [a, a, b] give 2 for a and 1 for b. Tapping a pill
                    // launches a coroutine because animateScrollToPage suspends.
                    ProjectsCompactStatusPills(
                        statuses = statuses,
                        currentPage = pagerState.currentPage,
                        taskCount = { sid -> tasksState.value.count { row -> row.status_id == sid } },
                        onPageSelected = { scope.launch { pagerState.animateScrollToPage(it) } },
                        onCreateTask = { status ->
                            model.taskDraft = TaskDraft(statusId = status.id)
                        },
                        onCreateStatus = { model.statusFormMode = StatusFormMode.New },
                    )
                    // The pages receive the State objects rather than plain lists, so each page
                    // reads the current value when it composes.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        pageSpacing = 8.dp,
                    ) { page ->
                        ProjectsCompactPage(
                            model = model,
                            statuses = statusesState,
                            tasks = tasksState,
                            page = page,
                        )
                    }
                }
            }

            // The list view creates tasks through the same taskDraft field as the kanban pills, so
            // both open the quick-add dialog of the compact layout.
            ProjectView.List ->
                ProjectListView(
                    statuses = statusesState.value,
                    tasks = tasksState.value,
                    repos = repos,
                    onNewTask = { statusId -> model.taskDraft = TaskDraft(statusId = statusId) },
                    projectId = selected.id,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                        isMobile = true,
                        onOpenTask = { model.openTaskId = it.id },
                    )
        }
    }
}

// Compact progress block for one project.
// It draws the objectives line, the task progress counts and a thin bar filled by the share of done tasks.
@Composable
private fun ProjectsCompactProgress(
    project: Project,
    statuses: List<ProjectStatus>,
    tasks: List<Task>
) {
    // is_terminal is compared with 1L, so only columns flagged with exactly 1 count as done. The
    // set is remembered per statuses list and rebuilt only when that list changes.
    val terminalIds = remember(statuses) {
        statuses.filter { it.is_terminal == 1L }.map { it.id }.toSet()
    }
    val doneCount = tasks.count { it.status_id in terminalIds }
    // An empty task list gives 0 instead of dividing by zero. For example, 3 done out of 4 tasks
    // gives 0.75.
    val progress = if (tasks.isNotEmpty()) doneCount.toFloat() / tasks.size else 0f
    // Falls back to the theme accent when the project color cannot be parsed
    val projColor = runCatching { Color(parseHexCrud(project.color)) }
        .getOrElse { TeddTokens.limeStrong }
    // A blank objectives string is treated the same as a missing one.
    val objectives = project.objectives?.takeIf { it.isNotBlank() }

    // With neither objectives nor tasks, the block draws nothing at all, so it takes no space
    // above the board.
    if (objectives == null && tasks.isEmpty()) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The objectives row and the progress rows are shown independently, so a project may show
        // either one alone.
        if (objectives != null) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TeddIcon("target", Modifier, 13.dp, projColor, 2.dp)
                Text(objectives, color = TeddTokens.inkMuted, fontSize = 12.5.sp, lineHeight = 18.sp)
            }
        }
        if (tasks.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Progression",
                    color = TeddTokens.inkMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                // toInt truncates. For example, 3 of 4 reads "3/4 · 75%", and 1 of 3 reads "1/3 ·
                // 33%".
                Text(
                    "$doneCount/${tasks.size} · ${(progress * 100).toInt()}%",
                    color = TeddTokens.inkMuted,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(RoundedCornerShape(TeddTokens.rFull))
                    .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rFull))
            ) {
                // The inner bar's width is the progress fraction of the track: 0.75 fills three
                // quarters of it, and 0 leaves only the surface-colored track.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(TeddTokens.rFull))
                        .background(projColor, RoundedCornerShape(TeddTokens.rFull))
                )
            }
        }
    }
}

@Composable
private fun ProjectsCompactNoColumn(modifier: Modifier, onCreate: () -> Unit) = EmptyBlock(
    modifier = modifier,
    title = "Aucune colonne",
    body = "Crée une première colonne.",
    button = "Nouvelle colonne",
    onClick = onCreate,
)

/**
 * Only the wording depends on whether organizations exist. The caller decides what the button does
 * in each case.
 */
@Composable
private fun ProjectsCompactEmpty(
    modifier: Modifier,
    hasOrganizations: Boolean,
    onCreate: () -> Unit,
) = EmptyBlock(
    modifier = modifier,
    title = "Aucun projet",
    body = if (hasOrganizations) "Crée ton premier projet." else "Crée d'abord une organisation, puis un projet.",
    button = if (hasOrganizations) "Nouveau projet" else "Nouvelle organisation",
    onClick = onCreate,
)

/**
 * Shared empty-state layout: an icon tile, a title, a body line and a primary button, all centered
 * in the space the modifier gives it.
 */
@Composable
private fun EmptyBlock(
    modifier: Modifier,
    title: String,
    body: String,
    button: String,
    onClick: () -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(56.dp).clip(RoundedCornerShape(TeddTokens.rMd)).background(TeddTokens.limeSoft, RoundedCornerShape(TeddTokens.rMd)),
            contentAlignment = Alignment.Center,
        ) {
            TeddIcon("grid", Modifier, 28.dp, TeddTokens.limeStrong)
        }
        Spacer(Modifier.height(14.dp))
        Text(title, color = TeddTokens.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(body, color = TeddTokens.inkMuted, fontSize = 12.sp)
        Spacer(Modifier.height(16.dp))
        TeddButton(text = button, onClick = onClick, kind = TeddButtonKind.Primary, size = TeddButtonSize.Md, icon = "plus")
    }
}

/**
 * The statuses and tasks of the selected project are collected here, or empty lists when no
 * project is selected. The open task is found by matching openTaskId against that task list.
 * Nothing is rendered until the list holds a task with that id, for instance before the first
 * emission or when the id belongs to no task of this project.
 */
@Composable
private fun OpenTaskHost(
    model: ProjectsModel,
    repos: TeddRepositories,
    content: @Composable (Task, List<ProjectStatus>) -> Unit,
) {
    val project = model.selectedProject
    val statuses by (project?.let { repos.projectStatus.observeByProject(it.id) }
        ?: flowOf(emptyList())).collectAsState(emptyList())
    val tasks by (project?.let { repos.tasks.observeByProject(it.id) }
        ?: flowOf(emptyList())).collectAsState(emptyList())
    val task = tasks.firstOrNull { it.id == model.openTaskId }
    if (task != null) {
        content(task, statuses)
    }
}

// Dialogs shown for organisations, projects, statuses and the confirm-delete prompts.
@Composable
private fun ProjectsDialogs(model: ProjectsModel, repos: TeddRepositories) {
    // Organisation form.
    val orgMode = model.orgFormMode
    // The organization form shows whenever orgFormMode is non-null. Edit mode carries the row
    // being edited, and New mode leaves editing null.
    if (orgMode != null) {
        val editing = (orgMode as? OrgFormMode.Edit)?.org
        // The edited organization is left out of the taken names, so saving it under its own name
        // is not treated as a clash.
        val taken = model.organizations.filter { it.id != editing?.id }.map { it.name }
        OrganizationFormDialog(
            initial = editing,
            takenNames = taken,
            onDismiss = { model.orgFormMode = null },
            // The model writes the row and closes the form; the list repaints from the repository flow.
            onSave = { name, color, icon -> model.saveOrganization(editing, name, color, icon) },
        )
    }

    // Project form.
    val projMode = model.projectFormMode
    // For a new project the organization comes from the New mode; for an edit it is the project's
    // own organization_id.
    if (projMode != null) {
        val editing = (projMode as? ProjectFormMode.Edit)?.project
        val orgId = when (projMode) {
            is ProjectFormMode.New -> projMode.organizationId
            is ProjectFormMode.Edit -> projMode.project.organization_id
        }
        // An organization id with no matching row shows a dash instead of a name.
        val orgName = model.organizations.firstOrNull { it.id == orgId }?.name ?: "—"
        // Name clashes are checked only among projects of the same organization, and the edited
        // project is left out.
        val taken = model.projects.filter { it.organization_id == orgId && it.id != editing?.id }.map { it.name }
        ProjectFormDialog(
            initial = editing,
            organizationName = orgName,
            takenNames = taken,
            skills = model.skills,
            onDismiss = { model.projectFormMode = null },
            // Blank description and objectives are stored as null by the model.
            onSave = { name, color, icon, description, objectives, skillId ->
                model.saveProject(editing, orgId, name, color, icon, description, objectives, skillId)
            },
        )
    }

    // Status (kanban column) form.
    val stMode = model.statusFormMode
    if (stMode != null) {
        val kanbanProject = model.selectedProject
        // The status form needs a selected project. Without one, nothing is drawn, even though
        // statusFormMode stays set.
        if (kanbanProject != null) {
            val statusesState = repos.projectStatus.observeByProject(kanbanProject.id)
                .collectAsState(emptyList<ProjectStatus>())
            val editing = (stMode as? StatusFormMode.Edit)?.status
            val taken = statusesState.value.filter { it.id != editing?.id }.map { it.name }
            ProjectStatusFormDialog(
                initial = editing,
                takenNames = taken,
                onDismiss = { model.statusFormMode = null },
                // A new column goes after the existing ones: its order_index is the current count.
                onSave = { name, color, isTerminal ->
                    model.saveStatus(kanbanProject.id, editing, statusesState.value.size, name, color, isTerminal)
                },
            )
        }
    }

    // Confirmations
    model.confirmDeleteOrg?.let { org ->
        val count = model.projects.count { it.organization_id == org.id }
        // The message counts the projects tied to the organization. For example, 2 projects gives
        // "2 projet(s) seront aussi supprimés.", and 0 gives the plain final warning.
        ProjectsConfirmDelete(
            title = "Supprimer l'organisation ?",
            name = org.name,
            message = if (count > 0) "$count projet(s) seront aussi supprimés." else "Cette action est définitive.",
            onDismiss = { model.confirmDeleteOrg = null },
            onConfirm = { model.deleteOrganization(org) },
        )
    }
    // Each prompt reads its own field, so more than one prompt can be composed at once if several
    // fields are set.
    model.confirmDeleteProject?.let { proj ->
        ProjectsConfirmDelete(
            title = "Supprimer le projet ?",
            name = proj.name,
            message = "Les tâches du projet seront aussi supprimées.",
            onDismiss = { model.confirmDeleteProject = null },
            onConfirm = { model.deleteProject(proj) },
        )
    }
    // The task prompt clears its own field right after calling deleteTask.
    model.confirmDeleteTask?.let { t ->
        ProjectsConfirmDelete(
            title = "Supprimer la tâche ?",
            name = t.title,
            message = "Cette action est définitive.",
            onDismiss = { model.confirmDeleteTask = null },
            onConfirm = { model.deleteTask(t); model.confirmDeleteTask = null },
        )
    }
    model.confirmDeleteStatus?.let { st ->
        ProjectsConfirmDelete(
            title = "Supprimer la colonne ?",
            name = st.name,
            message = "Les tâches de cette colonne deviendront sans statut.",
            onDismiss = { model.confirmDeleteStatus = null },
            onConfirm = { model.deleteStatus(st) },
        )
    }
}

/**
 * The settings flag is owned by the wide layout. Dismissing settings closes the panel, and
 * navigating from settings goes through closeExpandedSettings.
 */
@Composable
private fun ExpandedSettingsPanel(
    onNavigate: (Section) -> Unit,
    settingsOpen: MutableState<Boolean>,
) {
    SettingsScreen(
        onDismiss  = { settingsOpen.value = false },
        onNavigate = { closeExpandedSettings(onNavigate, settingsOpen, it) },
    )
}

@Composable
private fun ExpandedTaskPanel(model: ProjectsModel, repos: TeddRepositories) {
        // The content lambda runs only when OpenTaskHost has found the open task among the
        // project's tasks.
        OpenTaskHost(model, repos) { task, statuses ->
            expandedTaskContent(model, task, statuses)
        }
    }

    /** Settings asked to navigate: the panel closes first, then the section opens. */
    private fun closeExpandedSettings(onNavigate: (Section) -> Unit, settingsOpen: MutableState<Boolean>, section: Section) {
        settingsOpen.value = false
        onNavigate(section)
    }

    /** Task editor of the wide layout: a side panel of fixed width; deleting asks for confirmation. */
    @Composable
    private fun expandedTaskContent(model: ProjectsModel, task: Task, statuses: List<ProjectStatus>) {
        // The back action clears openTaskId, which also hides the scrim and slides the panel out.
        // Saving passes the edited fields to the model together with the original task.
        TaskDetailPanel(
            task = task,
            statuses = statuses,
            onBack = { model.openTaskId = null },
            onSave = { title, description, status, priority, due ->
                model.updateTask(task, title, description, status, priority, due)
            },
            onDelete = { model.confirmDeleteTask = task },
            modifier = Modifier.width(420.dp).fillMaxHeight().background(TeddTokens.surface),
            animatedContent = true,
        )
    }

// ── Compact Projects: one pager page per status ───────────────────────────────
// Each page shows the tasks of its status as a swimlane; pages past the end of
// the status list render nothing.

@Composable
private fun PagerScope.ProjectsCompactPage(
    model: ProjectsModel,
    statuses: State<List<ProjectStatus>>,
    tasks: State<List<Task>>,
    page: Int,
) {
    // The status is looked up by page index. When the list has shrunk below a page the pager still
    // composes, this returns early and draws nothing.
    val s = statuses.value.getOrNull(page) ?: return
    // The page holds only the tasks of its own column, ordered by order_index ascending.
    val st = tasks.value
        .filter { it.status_id == s.id }
        .sortedBy { it.order_index }
    ProjectsCompactSwimlane(
        status           = s,
        items            = st,
        onOpenTask       = { model.openTaskId = it.id },
        onToggleDone     = { model.toggleDone(it) },
        onSendToPomodoro = { model.sendTaskToPomodoro(it) },
    )
}

// Compact projects layout header: section tabs above the project health strip.
@Composable
private fun CompactLayout(
    health: ProjectHealth,
    tasks: State<List<Task>>,
    model: ProjectsModel,
    onNavigate: (Section) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PillarTabs(
            Section.Projects,
            onNavigate,
            compact = true,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        // The arguments are positional. The first callback opens a task by id, and the second
        // sends a task to the pomodoro. The done figure is the total minus the open count taken
        // from health; for example, 10 tasks with 4 open passes 6 and 10.
        ProjectHealthStrip(
            health,
            { model.openTaskId = it },
            { model.sendTaskToPomodoro(it) },
            16.dp,
            tasks.value.size - health.open,
            tasks.value.size,
        )
    }
}

/**
 * Every action updates the model first and then closes the sheet by clearing selectorOpen. Dismiss
 * only closes it.
 */
@Composable
private fun ProjectSelectorPanel(
    model: ProjectsModel,
    selected: Project?,
    repos: TeddRepositories,
    selectorOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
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
private fun OpenTaskSection(
    model: ProjectsModel,
    repos: TeddRepositories,
) {
    // The phone task view covers the whole screen and pads for the status and navigation bars.
    // Delete here calls deleteTask directly, without the confirm prompt the wide layout uses.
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

/**
 * The new task goes into the selected project under the column given by the draft.
 */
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

/** Phone layout: header tabs and health strip, the project picker, the columns pager, sheets. */
@Composable
private fun ProjectsCompactLayout(
    model: ProjectsModel,
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit,
) {
    // The scope lets the pills' tap handlers launch pager animations from outside composition.
    val scope = rememberCoroutineScope()
    val selectorOpen = remember { mutableStateOf(false) }
    val selected = model.selectedProject
    // The flows are remembered per selected project id, so a new repository flow is requested only
    // when the project changes. collectAsState starts from an empty list, so right after a switch
    // the board briefly shows no columns.
    val statuses = remember(selected?.id) {
        selected?.let { repos.projectStatus.observeByProject(it.id) } ?: flowOf(emptyList())
    }.collectAsState(emptyList())
    val tasks = remember(selected?.id) {
        selected?.let { repos.tasks.observeByProject(it.id) } ?: flowOf(emptyList())
    }.collectAsState(emptyList())

    Box(Modifier.fillMaxSize().background(TeddTokens.bg)) {
        Column(Modifier.fillMaxSize()) {
            // Health is recomputed from the current lists on every recomposition of this column.
            val health = computeProjectHealth(tasks.value, statuses.value)
            CompactLayout(health, tasks, model, onNavigate)
            // The project picker: the current project's name opens the selector sheet.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The project name doubles as the picker. Tapping it opens the selector sheet, and
                // a prompt text stands in when no project is selected.
                Text(
                    selected?.name ?: "Choisir un projet",
                    color = TeddTokens.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f).clickable { selectorOpen.value = true },
                )
                // The more-menu exists only with a selected project. Its actions only set model
                // fields, which ProjectsDialogs then reacts to.
                if (selected != null) {
                    ProjectMoreMenu(
                        listOf(
                            MenuAction("Modifier", "edit", { model.projectFormMode = ProjectFormMode.Edit(selected) }),
                            MenuAction("Nouvelle colonne", "plus", { model.statusFormMode = StatusFormMode.New }),
                            MenuAction("Supprimer", "trash", { model.confirmDeleteProject = selected }, danger = true),
                        ),
                    )
                }
            }
            if (selected == null) {
                val hasOrgs = model.organizations.isNotEmpty()
                // Without organizations, the button opens the organization form instead, since a
                // project is created under an organization.
                ProjectsCompactEmpty(Modifier.weight(1f), hasOrgs) {
                    if (hasOrgs) model.newProject() else model.orgFormMode = OrgFormMode.New
                }
            } else {
                // The progress block sits above the board and may take no space at all (see its
                // early return).
                ProjectsCompactProgress(selected, statuses.value, tasks.value)
                Box(Modifier.weight(1f)) {
                    ProjectsCompactLayoutBody(model, statuses, tasks, scope, repos, selected)
                }
            }
            // The bottom navigation is the last child of the column, so the weighted content above
            // it takes the remaining height.
            TeddBottomNav(Section.Projects, onNavigate, modifier = Modifier.navigationBarsPadding())
        }

        // The overlays that follow are declared after the column, so they stack above it. The
        // quick-add dialog comes last and sits on top.
        ProjectsDialogs(model, repos)
        if (selectorOpen.value) ProjectSelectorPanel(model, selected, repos, selectorOpen)
        // The full-screen task view shows whenever a task id is set. OpenTaskHost still renders
        // nothing if that id is not among the project's tasks.
        if (model.openTaskId != null) OpenTaskSection(model, repos)
        val draft = model.taskDraft
        // Quick add needs both a draft and a selected project. The draft's status id is read when
        // the title is submitted, and the draft is cleared afterwards so the dialog closes.
        if (draft != null && selected != null) {
            QuickAddTaskDialog(
                onDismiss = { model.taskDraft = null },
                onAdd = { title ->
                    createTaskFromTitle(model, selected, draft.statusId, title)
                    model.taskDraft = null
                },
            )
        }
    }
}

/**
 * Dims the area behind a panel and closes it on tap. It fades in over 240 ms and out over 200 ms,
 * with a default black overlay at 0.32 alpha.
 */
@Composable
private fun Scrim(visible: Boolean, onDismiss: () -> Unit, alpha: Float = 0.32f) {
    AnimatedVisibility(visible, enter = fadeIn(tween(durationMillis = 240)), exit = fadeOut(tween(durationMillis = 200))) {
        // Passing a null indication removes the press ripple. The click still consumes taps, so
        // content under the scrim gets none while it is visible.
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = alpha))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss)
        )
    }
}
