/*
 * Shows the objectives screen, picking a side-pane layout for expanded windows and a bottom-sheet
 * layout otherwise. Both layouts read the same ObjectivesModel (filtered list, view and sort
 * modes, selected skill, category, year and tab, editor state, detail id, pending delete id) and
 * write back through small helper functions. The detail, editor and settings panes are driven by
 * AnimatedVisibility: the editor shows whenever editorState is not Closed, and the detail pane
 * only when detailObjectiveId is set and the editor is closed. Deletion is always two steps:
 * confirmDeleteId is set first, then ObjectivesDialogs asks before calling deleteObjective. Moving
 * to another section records the target id in NavIntent and then calls onNavigate.
 */
package org.dortador.project.ui.objectives

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.valriza.db.Objective
import com.valriza.db.Task
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddConfirmDialog
import org.dortador.project.ui.TeddFilterChip
import org.dortador.project.ui.TeddSnackbarHost
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.nav.NavIntent
import org.dortador.project.ui.nav.PillarTabs
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.settings.SettingsScreen

@Composable
fun ObjectivesScreen(
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The model is created here, above the layout switch, so both layouts receive the same
    // instance and a window-class change keeps selections, search and editor state.
    val model = rememberObjectivesModel(repos)

    // Open the detail view for an objective id handed over by navigation, if any.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once when the screen enters composition; a null result leaves
        // detailObjectiveId as it was.
        NavIntent.consumeObjective()?.let { model.detailObjectiveId = it }
    }

    // Lay out according to the current window class.
    WithWindowClass(modifier.fillMaxSize()) { wc ->
        if (wc == WindowClass.Expanded) {
            // Only Expanded gets side panes; every other window class falls through to the compact
            // layout with full-screen sheets.
            ExpandedLayout(model = model, repos = repos, onNavigate = onNavigate)
        } else {
            ObjectivesCompactLayout(model = model, repos = repos, onNavigate = onNavigate)
        }
    }
}

/**
 * Expanded layout: the filters and the objectives (list, grid or cards) on the left, with the
 * detail and editor panes sliding in on the right.
 */
@Composable
private fun ExpandedLayout(
    model: ObjectivesModel,
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit,
) {
    // Read once per composition and reused for the empty check and for all three view modes, so
    // they always show the same list.
    val filtered = model.filtered
    // True for any editor state other than Closed, whether adding or editing; it also hides the
    // detail pane below.
    val editorOpen = model.editorState !is ObjectiveEditorState.Closed
    // Local UI state: closing search through toggleSearch also clears the model's search text.
    val searchOpen = remember { mutableStateOf(false) }
    // Held here, not in the model, so the settings pane closes when this layout leaves composition.
    val settingsOpen = remember { mutableStateOf(false) }

    // The outer Box lets the dialogs and snackbar drawn after the Row sit on top of the list and
    // the panes.
    Box(Modifier.fillMaxSize().background(TeddTokens.bg)) {
        Row(Modifier.fillMaxSize()) {
            // The rail's settings action opens the local settings pane rather than navigating to
            // another section.
            TeddNavRail(Section.Objectives, onNavigate, { setSettingsOpen(settingsOpen, true) })
            Column(Modifier.weight(1f).fillMaxHeight()) {
                PillarTabs(Section.Objectives, onNavigate, false)
                // Same header as the compact layout, but it writes the text through updateSearch
                // instead of setSearchText; both just assign model.search.
                ObjectivesCompactHeader(
                    searchOpen.value, model.search,
                    { toggleSearch(model, searchOpen) },
                    { updateSearch(model, it) },
                )
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // One chip per ViewMode, with French labels; the when has no else branch, so a
                    // new mode will not compile until it gets a label here.
                    ViewMode.entries.forEach { mode ->
                        val label = when (mode) { ViewMode.List -> "Liste"; ViewMode.Grid -> "Grille"; ViewMode.Cards -> "Cartes" }
                        TeddFilterChip(label, model.viewMode == mode, { updateViewMode(model, mode) })
                    }
                    // Fixed 12dp gap separating the view-mode chips from the sort chips.
                    Box(Modifier.width(12.dp))
                    SortMode.entries.forEach { mode ->
                        TeddFilterChip(mode.label, model.sortMode == mode, { updateSortMode(model, mode) })
                    }
                    // Weighted spacer that pushes the create button to the trailing edge of the
                    // row.
                    Box(Modifier.weight(1f))
                    // Opens the editor without an id; ObjectiveEditorHost treats any state that is
                    // not Edit as having no target objective.
                    TeddButton(
                        "Nouvel objectif", { model.openEditor() },
                        kind = TeddButtonKind.Primary, size = TeddButtonSize.Sm, icon = "plus",
                    )
                }
                // Chip counts come from skillCount over model.objectives, not the filtered list;
                // with three objectives whose skill_id is "s1", that chip shows 3 whatever other
                // filters are set. The last lambda opens the skill in the Skills section.
                ObjectivesSkillChips(
                    model.skills, model.selectedSkill, { skillCount(model, it) }, { selectSkill(model, it) },
                    Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    { openSkill(onNavigate, it) },
                )
                // Receives model.objectives.size, the unfiltered total, alongside the categories;
                // the manage action opens CategoryManagerDialog through ObjectivesDialogs.
                ObjectivesCategoryChips(
                    model.categories, model.selectedCat, model.objectives.size,
                    { selectCategory(model, it) },
                    { model.categoryManagerOpen = true },
                )
                // Year and tab selection share one row; the counts come from the model's per-year
                // values, so they follow the selected year.
                YearAndTabsRow(
                    model.years, model.selectedYear, { selectYear(model, it) },
                    model.selectedTab, { selectTab(model, it) },
                    model.activeCountForYear, model.doneCountForYear, model.objectivesForYear.size,
                )
                // The flag says whether a search is active, so the empty state can tell "no match"
                // apart from "no objectives"; its action opens a blank editor.
                if (filtered.isEmpty()) {
                    ObjectivesCompactEmpty(model.search.isNotBlank()) { model.openEditor() }
                } else when (model.viewMode) {
                    ViewMode.List -> LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(top = 8.dp, bottom = 40.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Each item factory is called with the list, then invoked with the item
                        // scope and index; keys are built by ObjectiveKey from the id selector and
                        // the same filtered list that the indexes refer to.
                        items(filtered.size, key = ObjectiveKey({ it.id }, filtered)) { index ->
                            ObjectiveListItem(filtered, model, repos, onNavigate)(this, index)
                        }
                    }
                    // Adaptive(260.dp) fits as many columns as the width allows: a 1000dp area
                    // less 32dp of padding leaves 968dp, and three columns need 3×260 plus two
                    // 14dp gaps, 808dp, while four would need 1082dp, so three columns are shown.
                    ViewMode.Grid -> LazyVerticalGrid(
                        GridCells.Adaptive(260.dp),
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        items(filtered.size, key = ObjectiveKey({ it.id }, filtered)) { index ->
                            ObjectiveGridCardItem(filtered, model)(this, index)
                        }
                    }
                    // Wider cells for the hero cards: the same 968dp holds two columns (2×440 plus
                    // one 18dp gap is 898dp) but not three.
                    ViewMode.Cards -> LazyVerticalGrid(
                        GridCells.Adaptive(440.dp),
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(18.dp),
                        horizontalArrangement = Arrangement.spacedBy(18.dp),
                    ) {
                        items(filtered.size, key = ObjectiveKey({ it.id }, filtered)) { index ->
                            ObjectiveHeroCardItem(filtered, model, repos)(this, index)
                        }
                    }
                }
            }
            // The detail pane is hidden while the editor is open, so editing from the detail pane
            // swaps one pane for the other instead of stacking them.
            AnimatedVisibility(
                visible = model.detailObjectiveId != null && !editorOpen,
                enter = slideInHorizontally(tween(280)) { detailEnterOffset(it) },
                exit = slideOutHorizontally(tween(220)) { detailExitOffset(it) },
            ) {
                ObjectivesDetailPane(model, repos, onNavigate)
            }
            // The editor pane slides in beside the list at a fixed 480dp width (see editorPane).
            AnimatedVisibility(
                visible = editorOpen,
                enter = slideInHorizontally(tween(280)) { editorEnterOffset(it) },
                exit = slideOutHorizontally(tween(220)) { editorExitOffset(it) },
            ) {
                editorPane(model, repos)
            }
            // Settings visibility is local state, set by the nav rail and cleared by the pane's
            // back and backup actions.
            AnimatedVisibility(
                visible = isSettingsOpen(settingsOpen),
                enter = slideInHorizontally(tween(280)) { settingsEnterOffset(it) },
                exit = slideOutHorizontally(tween(220)) { settingsExitOffset(it) },
            ) {
                ObjectivesSettingsPane(onNavigate, settingsOpen)
            }
        }
        // Dialogs are drawn after the Row so they cover the list and every pane.
        ObjectivesDialogs(model, repos)
        // The snackbar shows the model's messages, such as those from save or delete, pinned to
        // the bottom centre.
        TeddSnackbarHost(model.snackbar, Modifier.align(Alignment.BottomCenter))
    }
}

/** Asks before an objective is deleted; its milestones and tasks go with it. */
@Composable
private fun ConfirmDeleteDialog(target: Objective, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // The objective's title is put into the dialog title, so the user sees which objective will be
    // removed.
    TeddConfirmDialog(
        title = "Supprimer « ${target.title} » ?",
        message = "L'objectif et ses étapes disparaissent de la liste.",
        confirmLabel = "Supprimer",
        onConfirm = onConfirm,
        onDismiss = onDismiss,
    )
}

// Compact layout: the objectives list, the add button, the editor and settings sheets, and the dialogs.
@Composable
internal fun ObjectivesCompactLayout(
    model: ObjectivesModel,
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit,
) {
    // Both flags are local to this layout, like in ExpandedLayout, so they reset when the window
    // class changes.
    val searchOpen = remember { mutableStateOf(false) }
    val settingsOpen = remember { mutableStateOf(false) }

    // Passed into compactLayoutItems so that the empty check and the item keys use the same list
    // instance.
    val filtered = model.filtered

    val editorOpen = model.editorState !is ObjectiveEditorState.Closed

    Box(Modifier.fillMaxSize().background(TeddTokens.bg)) {
        Column(Modifier.fillMaxSize()) {
            // The 96dp bottom padding lets the last item scroll clear of the add button, which
            // sits 88dp above the bottom of the Box.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(
                    bottom = 96.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The header, tabs, hero, filter rows and objectives are all items of this one
                // list, so they scroll together.
                compactLayoutItems(model, filtered, searchOpen, onNavigate, repos)
            }
            // Bottom nav; the navigation bar inset is applied here.
            TeddBottomNav(current = Section.Objectives, onNavigate = onNavigate,
                modifier = Modifier.navigationBarsPadding())
        }

        // FAB — fixed bottom-right, opens blank editor sheet.
        FabAdd(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 20.dp, bottom = 88.dp),
            onClick = { model.openEditor() },
        )
        // The scrim fades in with the editor; it is drawn before the sheet, so the sheet stays
        // above it in the Box.
        AnimatedVisibility(
            visible = editorOpen,
            enter = fadeIn(tween(180)),
            exit = fadeOut(tween(180)),
        ) {
            ObjectivesScreenScrims.editorScrim(this)
        }

        // Editor bottom sheet.
        AnimatedVisibility(
            visible = editorOpen,
            enter = slideInVertically(tween(280)) { editorEnterOffset(it) },
            exit = slideOutVertically(tween(220)) { editorExitOffset(it) },
        ) {
            // In compact mode the editor fills the whole screen instead of taking a fixed-width
            // pane.
            compactEditorContent(model, repos)
        }

        // Detail sheet, for an objective handed over by navigation.
        AnimatedVisibility(
            visible = model.detailObjectiveId != null && !editorOpen,
            enter = slideInVertically(tween(280)) { detailEnterOffset(it) },
            exit = slideOutVertically(tween(220)) { detailExitOffset(it) },
        ) {
            // The detail pane is given fillMaxSize here, replacing its default 520dp width.
            ObjectivesDetailPane(model, repos, onNavigate, Modifier.fillMaxSize())
        }

        // Settings bottom sheet.
        val settingsVisible = isSettingsOpen(settingsOpen)
        // The settings scrim and sheet both read settingsVisible, so they appear and disappear
        // together.
        AnimatedVisibility(
            visible = settingsVisible,
            enter = fadeIn(tween(180)),
            exit = fadeOut(tween(180)),
        ) {
            ObjectivesScreenScrims.settingsScrim(this)
        }
        // The sheet rises from the bottom because the offset lambda returns the full height
        // unchanged.
        AnimatedVisibility(
            visible = settingsVisible,
            enter = slideInVertically(tween(280)) { settingsEnterOffset(it) },
            exit = slideOutVertically(tween(220)) { settingsExitOffset(it) },
        ) {
            compactSettingsContent(onNavigate, settingsOpen)
        }

        // Drawn after the sheets so the confirmation dialog covers an open detail pane.
        ObjectivesDialogs(model, repos)

        // Unlike the expanded layout, no alignment is given here.
        TeddSnackbarHost(model.snackbar)
    }
}

/**
 * Add/edit editor bound to the model's [ObjectiveEditorState]. Delete closes the editor and routes
 * through the model's id-based confirm dialog.
 */
@Composable
private fun ObjectiveEditorHost(
    model: ObjectivesModel,
    repos: TeddRepositories,
    fullScreen: Boolean,
) {
    // Null unless the model is editing an existing objective, which is the case for a newly
    // created one.
    val state = model.editorState as? ObjectiveEditorState.Edit
    // Also null when the id no longer matches any objective, and the editor then opens with no
    // initial objective.
    val target = state?.let { model.objective(it.id) }
    // The flow is remembered per objective, so recompositions keep one collection of it.
    val milestonesFlow = remember(target?.id) {
        target?.let { repos.milestones.observeByObjective(it.id) } ?: flowOf(emptyList())
    }
    // Starts empty, so milestones are only filled in once the flow emits.
    val milestones by milestonesFlow.collectAsState(initial = emptyList())
    // onSave passes the last collected milestones along with the draft. onDelete reads the id
    // before closeEditor, because closing replaces the Edit state and the id would be lost; the id
    // is then handed to the confirmation dialog instead of being deleted here. The fixed 480dp
    // width applies only to the side pane.
    ObjectiveEditor(
        initial = target,
        initialMilestones = milestones,
        categories = model.categories,
        skills = model.skills,
        onClose = { model.closeEditor() },
        onSave = { draft ->
            // The model's scope outlives this host, which leaves composition once the save closes
            // the editor.
            model.scope.launch { model.saveObjective(target, draft, milestones) }
        },
        onDelete = {
            val id = (model.editorState as? ObjectiveEditorState.Edit)?.id
            model.closeEditor()
            if (id != null) model.confirmDeleteId = id
        },
        modifier = if (fullScreen) Modifier.fillMaxSize() else Modifier.width(480.dp).fillMaxHeight(),
    )
}

/**
 * The model-driven dialogs (editor itself is rendered separately): the category manager and the
 * delete confirmation.
 */
@Composable
private fun ObjectivesDialogs(model: ObjectivesModel, repos: TeddRepositories) {
    // Shown while the flag is set; the dialog receives the category repository directly and clears
    // the flag on close.
    if (model.categoryManagerOpen) {
        CategoryManagerDialog(
            categories = model.categories,
            repository = repos.categories,
            onClose = { model.categoryManagerOpen = false },
        )
    }

    // A pending delete id either shows the confirmation or, if the objective is gone, is cleared.
    model.confirmDeleteId?.let { pendingId ->
        val target = model.objective(pendingId)
        if (target == null) {
            // Clearing the id when the objective no longer exists stops the dialog from coming
            // back on later recompositions.
            model.confirmDeleteId = null
        } else {
            // Dismissing clears the pending id; confirming hands the resolved objective to the
            // model.
            ConfirmDeleteDialog(
                target,
                onDismiss = { model.confirmDeleteId = null },
                onConfirm = { model.deleteObjective(target) },
            )
        }
    }
}

@Composable
private fun Scrim(visible: Boolean, onDismiss: () -> Unit) {
    AnimatedVisibility(visible = visible, enter = fadeIn(tween(180)), exit = fadeOut(tween(180))) {
        Box(
            Modifier.fillMaxSize()
                .background(TeddTokens.ink.copy(alpha = 0.5f))
                .pointerInput(Unit) { detectTapGestures { onDismiss() } },
        )
    }
}


// Click and count helpers used by the expanded objectives layout.
private fun selectCategory(model: ObjectivesModel, categoryId: String) {
    // Assigns the category filter; the next composition of filtered reflects it.
    model.selectedCat = categoryId
}
private fun categoryCount(model: ObjectivesModel, categoryId: String): Int =
    model.objectives.count { it.category_id == categoryId }
/**
 * Expanded-layout search callback; it only sets the text and does not open or close the search
 * field.
 */
private fun updateSearch(model: ObjectivesModel, value: String) { model.search = value }
private fun updateViewMode(model: ObjectivesModel, mode: ViewMode) { model.viewMode = mode }
private fun updateSortMode(model: ObjectivesModel, mode: SortMode) { model.sortMode = mode }
/**
 * Counts over all objectives, not the filtered list; used for the expanded layout's skill chips.
 */
private fun skillCount(model: ObjectivesModel, skillId: String): Int =
    model.objectives.count { it.skill_id == skillId }
private fun selectCategoryFromGroup(model: ObjectivesModel, categoryId: String) { model.selectedCat = categoryId }
/**
 * Stores the chosen year as given, null included.
 */
private fun selectYear(model: ObjectivesModel, year: Long?) { model.selectedYear = year }
private fun selectTab(model: ObjectivesModel, tab: ObjectiveTab) { model.selectedTab = tab }
// Slide offsets for the side panes: each pane slides by its own full size.
private fun editorEnterOffset(offset: Int): Int = offset
private fun editorExitOffset(offset: Int): Int = offset
private fun detailEnterOffset(offset: Int): Int = offset
private fun detailExitOffset(offset: Int): Int = offset

/**
 * These wrappers hand a task straight to the model; the detail pane uses them for its task
 * actions.
 */
private fun toggleTask(model: ObjectivesModel, task: Task) { model.toggleTask(task) }
private fun sendTaskToPomodoro(model: ObjectivesModel, task: Task) { model.sendTaskToPomodoro(task) }
/**
 * Closes the detail pane, then records the skill id with NavIntent before switching to Skills, the
 * same handover this screen reads through consumeObjective.
 */
private fun openSkillFromDetail(model: ObjectivesModel, navigate: (Section) -> Unit, skillId: String) {
    model.detailObjectiveId = null
    NavIntent.openSkill(skillId)
    navigate(Section.Skills)
}
/**
 * Same order as openSkillFromDetail: close the detail pane, record the mind map id, then switch
 * section.
 */
private fun openMindMapFromDetail(model: ObjectivesModel, navigate: (Section) -> Unit, mindMapId: String) {
    model.detailObjectiveId = null
    NavIntent.openMindMap(mindMapId)
    navigate(Section.MindMaps)
}

/**
 * As with the other panes, the full size is returned so the settings pane starts fully off screen.
 */
private fun settingsEnterOffset(offset: Int): Int = offset
private fun settingsExitOffset(offset: Int): Int = offset

/**
 * Settings is closed before navigating, so the pane is not left open.
 */
private fun openBackupFromSettings(navigate: (Section) -> Unit, settingsOpen: MutableState<Boolean>) {
    settingsOpen.value = false
    navigate(Section.Backup)
}

/**
 * Side-pane form of the editor, 480dp wide and full height, used only by the expanded layout.
 */
@Composable
private fun AnimatedVisibilityScope.editorPane(model: ObjectivesModel, repos: TeddRepositories) {
    ObjectiveEditorHost(model, repos, fullScreen = false)
}


// This file holds one section of the objectives screen's top-level code. It contains the
// detail and settings panes shown beside the expanded layout, and the handlers for search,
// year, tab and skill selection used by the compact layout.
//

// Detail pane for the objective selected in the expanded layout; shows nothing when no
// objective is selected.
@Composable
internal fun AnimatedVisibilityScope.ObjectivesDetailPane(
    model: ObjectivesModel,
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit,
    modifier: Modifier = Modifier.width(520.dp).fillMaxHeight(),
) {
    // Draws nothing when detailObjectiveId is null or names no objective; the same id lookup is
    // used again inside the callbacks.
    val objective = model.objective(model.detailObjectiveId) ?: return
    // onEdit and onDelete read the id before clearing it, then open the editor or set the pending
    // delete. Clearing detailObjectiveId first means only one pane or dialog takes over. The
    // related skill is looked up by matching skill_id against model.skills and is null when none
    // matches.
    ObjectiveDetailPanel(
        objective = objective,
        category = model.categoryOf(objective),
        repos = repos,
        onBack = { model.detailObjectiveId = null },
        onEdit = {
            val id = model.detailObjectiveId
            model.detailObjectiveId = null
            id?.let { model.openEditor(it) }
        },
        onDelete = {
            val id = model.detailObjectiveId
            model.detailObjectiveId = null
            id?.let { model.confirmDeleteId = it }
        },
        onOpenTask = { task -> sendTaskToPomodoro(model, task) },
        onToggleTask = { task -> toggleTask(model, task) },
        relatedSkill = model.skills.firstOrNull { it.id == objective.skill_id },
        onOpenSkill = { skillId -> openSkillFromDetail(model, onNavigate, skillId) },
        onOpenLink = { linkId -> openMindMapFromDetail(model, onNavigate, linkId) },
        modifier = modifier,
    )
}

// Settings shown as a pane of the expanded layout.
@Composable
internal fun AnimatedVisibilityScope.ObjectivesSettingsPane(
    onNavigate: (Section) -> Unit,
    settingsOpen: MutableState<Boolean>,
) {
    // Back closes the pane; backup closes it and then goes to the Backup section.
    SettingsScreen(
        onBack = { setSettingsOpen(settingsOpen, false) },
        onBackup = { openBackupFromSettings(onNavigate, settingsOpen) },
    )
}

private fun isSettingsOpen(settingsOpen: MutableState<Boolean>): Boolean = settingsOpen.value

private fun setSettingsOpen(settingsOpen: MutableState<Boolean>, open: Boolean) { settingsOpen.value = open }

/**
 * Toggles the field; when the toggle closes it, the search text is also emptied. For example,
 * closing the field after typing "run" sets search to "" and the full list returns.
 */
private fun toggleSearch(model: ObjectivesModel, searchOpen: MutableState<Boolean>) {
    searchOpen.value = !searchOpen.value
    if (!searchOpen.value) model.search = ""
}

private fun setSearchText(model: ObjectivesModel, text: String) { model.search = text }

private fun setSelectedYear(model: ObjectivesModel, year: Long?) { model.selectedYear = year }

private fun setSelectedTab(model: ObjectivesModel, tab: ObjectiveTab) { model.selectedTab = tab }

/**
 * Counts over model.objectives, so each compact skill chip reflects all objectives, not just the
 * current filter.
 */
private fun countObjectivesForSkill(model: ObjectivesModel, skillId: String): Int =
    model.objectives.count { it.skill_id == skillId }

/**
 * A null id leaves no skill selected.
 */
private fun selectSkill(model: ObjectivesModel, skillId: String?) {
    model.selectedSkill = skillId
}

/**
 * Records the skill with NavIntent and switches section; unlike openSkillFromDetail, it has no
 * detail pane to close.
 */
private fun openSkill(onNavigate: (Section) -> Unit, skillId: String) {
    NavIntent.openSkill(skillId)
    onNavigate(Section.Skills)
}

/**
 * Compact-layout counterpart of selectCategory; it assigns the same model field.
 */
private fun compactCategorySelected(model: ObjectivesModel, cat: String) { model.selectedCat = cat }

/* Item content of the compact layout's lazy list. */

@Composable
private fun LazyItemScope.compactSearchItem(model: ObjectivesModel, searchOpen: MutableState<Boolean>) =
    ObjectivesCompactHeader(
        searchOpen.value,
        model.search,
        { toggleSearch(model, searchOpen) },
        { setSearchText(model, it) },
    )

/**
 * Passes true where the expanded layout passes false to the same PillarTabs call.
 */
@Composable
private fun LazyItemScope.compactTabsItem(onNavigate: (Section) -> Unit) =
    PillarTabs(Section.Objectives, onNavigate, true)

/**
 * Summary figures come from the model: average progress, total objectives, and active and done
 * counts.
 */
@Composable
private fun LazyItemScope.compactHeroItem(model: ObjectivesModel) =
    ObjectivesCompactHero(model.avgProgress, model.objectives.size, model.activeCount, model.doneCount)

/**
 * Same year and tab row as the expanded layout, wired through the setSelected helpers.
 */
@Composable
private fun LazyItemScope.compactYearItem(model: ObjectivesModel) =
    YearAndTabsRow(
        model.years, model.selectedYear, { setSelectedYear(model, it) },
        model.selectedTab, { setSelectedTab(model, it) },
        model.activeCountForYear, model.doneCountForYear, model.objectivesForYear.size,
    )

/**
 * Padding here is horizontal only; the expanded layout also adds 4dp vertically.
 */
@Composable
private fun LazyItemScope.compactSkillItem(model: ObjectivesModel, onNavigate: (Section) -> Unit) =
    ObjectivesSkillChips(
        model.skills, model.selectedSkill, { countObjectivesForSkill(model, it) }, { selectSkill(model, it) },
        Modifier.padding(horizontal = 16.dp),
        { openSkill(onNavigate, it) },
    )

@Composable
private fun LazyItemScope.compactCategoryItem(model: ObjectivesModel) =
    ObjectivesCategoryChips(
        model.categories, model.selectedCat, model.objectives.size,
        { compactCategorySelected(model, it) },
        { model.categoryManagerOpen = true },
    )

/**
 * The create action is remembered per model instance, so the same lambda is reused across
 * recompositions.
 */
@Composable private fun LazyItemScope.compactEmptyItem(model: ObjectivesModel) { val empty = model.search.isNotBlank(); val onCreate = remember(model) { { model.openEditor() } }; ObjectivesCompactEmpty(empty, onCreate) }

/**
 * Fixed string keys mark the header rows and objective ids key the objectives; LazyColumn keys
 * must be unique, so no objective id may equal "header", "pillar", "hero", "years", "skills",
 * "categories" or "empty". The skills row appears only when model.skills is not empty, and the
 * empty item replaces the objectives when filtered is empty.
 */
private fun LazyListScope.compactLayoutItems(model: ObjectivesModel, filtered: List<Objective>, searchOpen: MutableState<Boolean>, onNavigate: (Section) -> Unit, repos: TeddRepositories) { item(key = "header") { compactSearchItem(model, searchOpen) }; item(key = "pillar") { compactTabsItem(onNavigate) }; item(key = "hero") { compactHeroItem(model) }; item(key = "years") { compactYearItem(model) }; if (model.skills.isNotEmpty()) item(key = "skills") { compactSkillItem(model, onNavigate) }; item(key = "categories") { compactCategoryItem(model) }; if (filtered.isEmpty()) item(key = "empty") { compactEmptyItem(model) } else items(filtered.size, key = { index -> filtered[index].id }) { index -> ObjectiveCompactItem(filtered, model, repos, onNavigate)(this, index) } }

/**
 * Full-screen editor for the compact sheet; it shares the save and delete logic with the side
 * pane.
 */
@Composable private fun AnimatedVisibilityScope.compactEditorContent(model: ObjectivesModel, repos: TeddRepositories) { ObjectiveEditorHost(model, repos, true) }
/**
 * Close is remembered once and backup is remembered per onNavigate; both set settingsOpen to
 * false, and backup then moves to the Backup section.
 */
@Composable private fun AnimatedVisibilityScope.compactSettingsContent(onNavigate: (Section) -> Unit, settingsOpen: MutableState<Boolean>) { val modifier = Modifier.fillMaxSize(); val onClose = remember { { settingsOpen.value = false } }; val onBackup = remember(onNavigate) { { settingsOpen.value = false; onNavigate(Section.Backup) } }; SettingsScreen(onClose = onClose, modifier = modifier, onBackup = onBackup) }
@Composable private fun AnimatedVisibilityScope.scrimContent(onDismiss: () -> Unit) { val modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.32f)); val source = remember { MutableInteractionSource() }; Box(modifier.clickable(interactionSource = source, indication = null, onClick = onDismiss)) }
