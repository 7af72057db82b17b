/*
 * Renders the focus screen, picking a phone layout or a wide layout from the window class and
 * sending user actions to one shared FocusModel. FocusScreen creates the model, binds the
 * composition's core session to it, and starts any pending focus launch from NavIntent once that
 * session exists. Both layouts read the same model fields: current session, tab, sorted items,
 * timer minutes, snackbar and dialog flags. Purely local UI flags, such as open drawers, open
 * sheets and the inspected item id, live in remembered MutableState inside each layout. The
 * private top-level functions are thin forwarders that turn callbacks into model calls and, where
 * needed, reset those flags after the call.
 */
package org.dortador.project.ui.focus

import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButton
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.TextButton
import com.valriza.db.Pomodoro_check
import androidx.compose.runtime.State
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Pomodoro_item
import com.valriza.db.Pomodoro_session
import org.dortador.project.core.LocalCoreSession
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.PaneSpec
import org.dortador.project.ui.ReorderableColumn
import org.dortador.project.ui.ReorderableState
import org.dortador.project.ui.TeddBottomSheet
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddCollapsingLayout
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.nav.NavIntent
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.pomodoro.PomPriority
import org.dortador.project.ui.pomodoro.isoAddDays
import org.dortador.project.ui.rememberReorderableState
import org.dortador.project.ui.review.ReviewView
import org.dortador.project.ui.review.rememberReviewModel
import org.dortador.project.ui.settings.SettingsScreen

/** Pane specification for the focus timer. */
private val FOCUS_PANE = PaneSpec("focus.timer", 360.dp, 300.dp, 520.dp)

/**
 * Entry point for the focus section. The model is remembered per repos, so the layouts below share
 * one instance across recompositions. Setting openTimeline to true forces the Timeline tab.
 */
@Composable
fun FocusScreen(
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit = {},
    modifier: Modifier = Modifier,
    openTimeline: Boolean = false,
) {
    val model = rememberFocusModel(repos)
    // Keyed on openTimeline, so the effect only re-runs when the flag changes. After the forced
    // switch, the user can move to another tab and it is not pulled back on later recompositions.
    LaunchedEffect(openTimeline) { if (openTimeline) model.tab = FocusTab.Timeline }

    // Bind the core session provided by the composition to the model.
    val coreSession = LocalCoreSession.current
    // Written on every recomposition, so the model always holds whatever session the
    // CompositionLocal currently provides.
    model.coreSession = coreSession

    // Once a session is live, consume a pending focus launch handoff (if any)
    // and start the requested task.
    val sessionReady = model.currentSession != null
    // Keyed on a Boolean rather than the session object, so the block runs when currentSession
    // turns non-null, not on every session update. A pending launch is therefore read only once a
    // session exists.
    LaunchedEffect(sessionReady) {
        if (sessionReady) {
            // consumeFocusLaunch returns null when nothing is pending. Otherwise its task, minutes
            // and skillId go straight to launchTask.
            NavIntent.consumeFocusLaunch()?.let { model.launchTask(it.task, it.minutes, it.skillId) }
        }
    }

    // WithWindowClass supplies the current window class. The layout choice is made again whenever
    // that class changes, for example on rotation or resize.
    WithWindowClass(modifier.fillMaxSize()) { wc ->
        focusScreenContent(model, repos, onNavigate, wc)
    }
}

@Composable
private fun focusScreenContent(
    model: FocusModel,
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit,
    wc: WindowClass,
) {
    // Only WindowClass.Compact gets the phone layout. Every other class falls through to the wide
    // layout with the nav rail and right panel.
    if (wc == WindowClass.Compact) {
        FocusCompactLayout(model, repos, onNavigate)
    } else {
        FocusExpandedLayout(model, repos, onNavigate)
    }
}

/**
 * Wide layout: nav rail, centre column and right panel in a Row, with overlays stacked afterwards
 * in the same Box so they draw on top.
 */
@Composable
private fun FocusExpandedLayout(
    model: FocusModel,
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit,
) {
    // showSettings toggles the inline row of duration chips, and showExtend drives the extension
    // dialog. Both are local to this layout and start closed.
    val showSettings = remember { mutableStateOf(false) }
    val showExtend = remember { mutableStateOf(false) }
    // Settings drawer floating over the screen, opened from the nav rail.
    val settingsDrawerOpen = remember { mutableStateOf(false) }
    val session = model.currentSession
    // The timeline state is built here, not inside the Timeline tab, because FocusTimelineOverlays
    // below also needs it while other tabs are shown.
    val timeline = rememberTimelineState(model, repos)

    Box(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxSize().background(TeddTokens.bg),
            verticalAlignment = Alignment.Top,
        ) {
            // The third argument is the rail's settings action, which only opens the floating
            // drawer.
            TeddNavRail(Section.Focus, onNavigate, { settingsDrawerOpen.value = true })
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
            ) {
                // Until the core session is bound, the whole centre column shows a placeholder
                // instead of header, tabs and content.
                if (session == null) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("Ouverture de la session…", color = TeddTokens.inkMuted, fontSize = 12.sp)
                    }
                } else {
                    // The last lambda flips showSettings from its current value, so the header
                    // button both opens and closes the chip row.
                    FocusExpandedHeader(session, model.tab, { onTabSelected(model, it) }, { writeShowSettings(showSettings, !readShowSettings(showSettings)) })
                    // The banner appears only when the session has an end date. Its action passes
                    // null to setExtension.
                    session.date_end?.let {
                        FocusExtensionBanner(session.date_start, it, { model.setExtension(null) }, compact = false)
                    }
                    if (readShowSettings(showSettings)) {
                        // Chips de durée du timer
                        Row(
                            Modifier.fillMaxWidth().background(TeddTokens.surface).padding(horizontal = 24.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Picking a duration also closes the chip row, through
                            // pickTimerAndClose.
                            FocusDurationChips(model.timerMinutes, { pickTimerAndClose(model, showSettings, it) })
                        }
                    }
                    // The else branch covers History and any other FocusTab value, all rendered as
                    // HistoryView.
                    when (model.tab) {
                        FocusTab.Today -> Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                            // Bannière de progression, au-dessus de la liste.
                            FocusProgressBlock(model, compact = false, onExtend = { writeShowExtend(showExtend, true) })
                            FocusQuickAdd(model, compact = false)
                            // Selection, toggling, timers, priority, removal, editing and
                            // reordering each arrive here as callbacks forwarded to the same
                            // model.
                            FocusExpandedItemsList(
                                items = model.sortedItems,
                                resolveMeta = model.resolveMeta,
                                selectedId = model.selectedItemId,
                                onSelect = { toggleSelect(model, it) },
                                onToggle = { toggleItem(model, it) },
                                onStartTimer = { startItemTimer(model, it) },
                                onSetPriority = { item, p -> changePriority(model, item, p) },
                                onRemove = { deleteItem(model, it) },
                                repos = repos,
                                model = model,
                                onEdit = { openQuickEdit(model, it) },
                                onMove = { from, to -> moveItem(model, from, to) },
                            )
                        }
                        // Given weight(1f) so the timeline takes the height left under the header
                        // and optional rows.
                        FocusTab.Timeline -> FocusTimeline(timeline, compact = false, modifier = Modifier.weight(1f))
                        // A review model is remembered per repos each time the Review tab is
                        // composed.
                        FocusTab.Review -> ReviewView(
                            model = rememberReviewModel(repos),
                            compact = false,
                            modifier = Modifier.weight(1f),
                        )
                        else -> HistoryView(
                            repos,
                            history = model.history,
                            resolveMeta = model.resolveMeta,
                            onClone = { id -> cloneSession(model, id) },
                        )
                    }
                }
            }
            // Sits outside the session check, so the timer card and inspector column are shown
            // even before a session is bound.
            FocusRightPanel(model, repos)
        }

        // Overlays are declared after the Row, so Box stacking draws them above the rail, list and
        // panel.
        FocusRunEnd(model)
        // The pause dialog shows while model.bdnfOpen is true. Dismissing clears the flag, and
        // onDone forwards exercise, seconds and effort to recordBdnf.
        if (model.bdnfOpen) {
            BdnfPauseDialog(
                onDone = { ex, seconds, effort -> recordExercise(model, ex, seconds, effort) },
                onDismiss = { model.bdnfOpen = false },
            )
        }
        // Scrim behind the settings panel; tapping it closes the drawer.
        AnimatedVisibility(
            visible = settingsDrawerOpen.value,
            enter = fadeIn(tween(180)),
            exit = fadeOut(tween(180)),
        ) { DrawerScrim(settingsDrawerOpen) }
        // Settings panel sliding in from the right edge.
        AnimatedVisibility(
            visible = settingsDrawerOpen.value,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally(
                tween(280),
            ) { it },
            exit = slideOutHorizontally(
                tween(220),
            ) { it },
        ) {
            // Both this panel and the scrim follow settingsDrawerOpen. The scrim is declared
            // first, so the panel draws above it and the scrim's taps only land outside the panel.
            SettingsDrawerContent(onNavigate, settingsDrawerOpen)
        }
        // Panel for extending the current session.
        AnimatedVisibility(
            visible = readShowExtend(showExtend),
            enter = fadeIn(tween(160)),
            exit = fadeOut(tween(140)),
        ) {
            // Handed the possibly null session. ExtendDialogContent then draws nothing until a
            // session exists.
            ExtendDialogContent(model, showExtend, session)
        }
        // The quick-edit dialog is driven entirely by model.editingQuick. Dismissing sets it back
        // to null.
        model.editingQuick?.let { quick ->
            QuickEditDialog(
                quick,
                onDismiss = { model.editingQuick = null },
                onSave = { name, minutes -> saveQuickEdit(model, name, minutes) },
            )
        }
        // Timeline overlays are drawn whatever the current tab is, using the shared timeline state
        // built above.
        FocusTimelineOverlays(timeline, model, compact = false)
        // Wide layout uses an 18.dp offset, while the compact layout uses 100.dp because its
        // column ends in a bottom nav bar.
        FocusSnackbar(model.snackbar, bottomPadding = 18.dp)
    }
}

/**
 * Collapsible header of the compact Today tab: the small timer card, the optional extension
 * banner, then the compact progress block without an extend action.
 */
@Composable
private fun FocusTimerSection(model: FocusModel, session: Pomodoro_session) {
    Column {
        FocusTimerCard(model, false)
        // The extension banner is only shown once the session has an end date.
        session.date_end?.let { end ->
            FocusExtensionBanner(session.date_start, end, { model.setExtension(null) }, true)
        }
        FocusProgressBlock(model, true, null)
    }
}

/**
 * Scrollable body of the compact Today tab. Quick add stays at the top, and the empty state or
 * reorderable list fills the remaining height.
 */
@Composable
private fun FocusListSection(model: FocusModel, repos: TeddRepositories, inspectorItemId: MutableState<String?>) {
    Column(Modifier.fillMaxSize()) {
        FocusQuickAdd(model, true)

        // With no items, the reorder state is never created. It is remembered again, fresh,
        // whenever the list turns non-empty.
        if (model.sortedItems.isEmpty()) {
            FocusEmptyToday(modifier = Modifier.weight(1f))
        } else {
            val reorderState = rememberReorderableState()
            // Rows are keyed by item id, so a row keeps its identity while being dragged. A drop
            // reports from and to indices, which go to model.moveItem.
            ReorderableColumn(
                model.sortedItems,
                { it.id },
                reorderState,
                { from, to -> moveItem(model, from, to) },
                Modifier.weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) { idx, item, mod ->
                CompactItemSlot(
                    repos = repos,
                    reorder = reorderState,
                    model = model,
                    inspectorItemId = inspectorItemId,
                    index = idx, item = item, handle = mod,
                )
            }
        }
    }
}

// ── Callbacks ──────────────────────────────────────────────────────────────

private fun quickEditSaved(model: FocusModel, t: String, m: Long?) = model.saveQuickEdit(t, m)
private fun bdnfRecorded(model: FocusModel, exercise: String, seconds: Int, efficiency: Double) =
    model.recordBdnf(exercise, seconds, efficiency)
private fun timerMinutesPicked(model: FocusModel, it: Int) = model.pickTimerMinutes(it)
private fun subtaskToggled(model: FocusModel, inspectorItem: Pomodoro_item, id: String, checked: Boolean) =
    model.toggleSubtask(inspectorItem, id, checked)
private fun subtaskAdded(model: FocusModel, inspectorItem: Pomodoro_item, label: String) =
    model.addSubtask(inspectorItem, label)
private fun subtaskRemoved(model: FocusModel, id: String) = model.removeSubtask(id)
private fun priorityPicked(model: FocusModel, inspectorItem: Pomodoro_item, p: PomPriority) =
    model.setPriority(inspectorItem, p)
/**
 * Clearing the inspected id closes the bottom sheet in the same callback that opens the quick-edit
 * dialog, so the two are never shown together.
 */
private fun quickEditOpened(model: FocusModel, inspectorItem: Pomodoro_item, inspectorItemId: MutableState<String?>) {
    inspectorItemId.value = null
    model.openQuickEdit(inspectorItem)
}
/**
 * The item is re-parented first, then the sheet is closed, because inspectorSheet would otherwise
 * stay open on the moved item.
 */
private fun placedUnder(model: FocusModel, inspectorItem: Pomodoro_item, inspectorItemId: MutableState<String?>, parentId: String) {
    model.placeUnder(inspectorItem, parentId)
    inspectorItemId.value = null
}

// Right-hand panel content: the large timer card, then the inspector of the selected item.
@Composable
private fun focusRightPanelBody(model: FocusModel, repos: TeddRepositories) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(TeddSpace.s4)) {
        TeddCard(modifier = Modifier.fillMaxWidth(), padding = PaddingValues(TeddSpace.s6)) {
            FocusTimerCard(model, large = true)
        }

        // Without a selected item, only the timer card is shown and no subtask flow is collected.
        val selected = model.selectedItem

        if (selected != null) {
            // The item's subtasks start as an empty list until the repository flow emits, so the
            // inspector can render right away.
            val checks by repos.pomodoroChecks.observeByItem(selected.id)
                .collectAsState(initial = emptyList())

            // weight(1f) gives the inspector whatever height the timer card leaves free.
            Box(Modifier.weight(1f)) {
                ItemInspector(
                    item = selected,
                    thread = model.resolveMeta(selected),
                    checks = checks,

                    onToggleCheck = { id, checked ->
                        toggleSubtask(model, selected, id, checked)
                    },

                    onAddCheck = { label ->
                        model.addSubtask(selected, label)
                    },

                    onRemoveCheck = { id ->
                        model.removeSubtask(id)
                    },

                    onEdit = {
                        model.openQuickEdit(selected)
                    },
                )
            }
        }
    }
}

/**
 * Phone layout: one column with header, scrollable tabs, tab content and bottom nav, followed by
 * dialogs and bottom sheets in the same Box.
 */
@Composable
private fun FocusCompactLayout(model: FocusModel, repos: TeddRepositories, onNavigate: (Section) -> Unit) {
    val scope = rememberCoroutineScope()
    val settingsOpen = remember { mutableStateOf(false) }
    // Only the id is stored. The item is looked up again on each composition, so the sheet shows
    // current data.
    val inspectorItemId = remember { mutableStateOf<String?>(null) }

    val session = model.currentSession
    val timeline = rememberTimelineState(model, repos)

    Box(modifier = Modifier
        .fillMaxSize()
        .background(TeddTokens.bg)) {

    Column(modifier = Modifier
        .fillMaxSize()
        .imePadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Header.
        FocusCompactHeader(model.timerMinutes, onSettings = { settingsOpen.value = true })

        // Tabs.
        Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            // Tabs sit in a horizontally scrolling row, so they stay reachable when their total
            // width exceeds the screen.
            FocusTabs(model.tab, onSelect = { t -> onTabSelected(model, t) })
        }

        // Content.
        when (model.tab) {
            FocusTab.Today -> {
                // Only the Today tab waits for a session. Timeline, History and Review render
                // without one.
                if (session == null) {
                    Box(modifier = Modifier.weight(1F).fillMaxWidth(), contentAlignment = Alignment.Center) { Text("Ouverture de la session…", color = TeddTokens.inkMuted, fontSize = 12.sp) }
                } else {
                    // The timer section is the collapsing header and the list section is the
                    // scrolling content under it.
                    TeddCollapsingLayout(modifier = Modifier.weight(1F).fillMaxWidth(),
                        header = { FocusTimerSection(model, session) },
                        content = { FocusListSection(model, repos, inspectorItemId) },
                    )
                }
            }
            FocusTab.Timeline -> {
                FocusTimeline(state = timeline, compact = true, modifier = Modifier.weight(1F))
            }
            // Tapping a past session clones it, through model.cloneSession.
            FocusTab.History -> FocusCompactHistory(model.history, repos, model.resolveMeta, onClick = { id -> onCloneSession(model, id) }, modifier = Modifier.weight(1F))
            FocusTab.Review -> ReviewView(rememberReviewModel(repos), compact = true, modifier = Modifier.weight(1F))
        }

        // Bottom nav.
        TeddBottomNav(
            Section.Focus,
            onNavigate,
            modifier = Modifier.navigationBarsPadding(),
        )
    }

    // Quick-edit dialog.
    model.editingQuick?.let { eq ->
        QuickEditDialog(eq,
            onDismiss = { model.editingQuick = null },
            onSave = { name, duration -> saveQuickEdit(model, name, duration) },
        )
    }

    // Timeline overlays.
    FocusTimelineOverlays(state = timeline, model = model, compact = true)

    // 100.dp keeps the snackbar above the bottom nav at the foot of the column.
    FocusSnackbar(model.snackbar, bottomPadding = 100.dp)

    FocusRunEnd(model)
    if (model.bdnfOpen) {
        BdnfPauseDialog(
            onDone = { ex, seconds, effort -> bdnfRecorded(model, ex, seconds, effort) },
            onDismiss = { model.bdnfOpen = false },
        )
    }
    // Picking a duration in this sheet closes it, through the same pickTimerAndClose used by the
    // wide layout's chip row.
    TeddBottomSheet(
        open = settingsOpen.value,
        onDismiss = { settingsOpen.value = false },
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Réglages de la session", color = TeddTokens.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            FocusDurationChips(model.timerMinutes, { pickTimerAndClose(model, settingsOpen, it) })
        }
    }
    // If the inspected item has been removed from model.items, the lookup gives null and the sheet
    // below closes on its own.
    val inspectorItem = inspectorItemId.value?.let { id ->
        model.items.find { it.id == id }
    }
    // The sheet is open exactly while the stored id resolves to an item. Dismissing clears the id.
    TeddBottomSheet(
        open = inspectorItem != null,
        onDismiss = { inspectorItemId.value = null },
    ) {
        // inspectorSheet also accepts a null item and then draws nothing.
        inspectorSheet(inspectorItem, repos, model, inspectorItemId)
    }
    }
}

// One compact row of the focus list, with its move, toggle, inspect and subtask actions.
@Composable
private fun CompactItemSlot(
    repos: TeddRepositories,
    reorder: ReorderableState,
    model: FocusModel,
    inspectorItemId: MutableState<String?>,
    index: Int,
    item: Pomodoro_item,
    handle: Modifier,
) {
    // Each row collects its own subtask flow, starting from an empty list, so the counts and fold
    // contents update live.
    val checks = repos.pomodoroChecks.observeByItem(item.id).collectAsState(emptyList())
    // A row that was just dropped ignores taps until the reorder settles.
    val locked = reorder.recentlyDropped
    val list = model.sortedItems

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp)
            .then(handle),
    ) {
        // Move up is offered only when canMoveWithinGroup allows a step of -1 from this index.
        // Otherwise the row gets null for that action. At index 3, the lambda calls moveItem(3,
        // 2).
        val onMoveUp: (() -> Unit)? = if (canMoveWithinGroup(list, index, -1)) {
            remember(model, index) { { model.moveItem(index, index - 1) } }
        } else {
            null
        }
        // Same rule for a step of +1: at index 3 the lambda calls moveItem(3, 4), and a disallowed
        // move passes null.
        val onMoveDown: (() -> Unit)? = if (canMoveWithinGroup(list, index, 1)) {
            remember(model, index) { { model.moveItem(index, index + 1) } }
        } else {
            null
        }
        val meta: ItemMeta = model.resolveMeta(item)
        // A check counts as done when its stored flag is non-zero. Flags 1, 0, 1 give done = 2 and
        // total = 3.
        val done = checks.value.count { it.checked != 0L }
        val total = checks.value.size
        // locked is a remember key, so the lambda is rebuilt with the new value when the drop lock
        // flips. A stale lambda would otherwise keep ignoring taps.
        val onToggle = remember(locked, model, item) {
            {
                if (!locked) {
                    model.toggleItem(item)
                }
            }
        }
        // Same keying on locked as onToggle, so the inspector opens only once the row is no longer
        // locked after a drop.
        val onInspect = remember(locked, item) {
            { openInspectorLambda(locked, item, inspectorItemId) }
        }
        // Keyed on the State object, not its value, so the lambda reads the subtask count at click
        // time.
        val onSubtasks = remember(model, item, checks) {
            { model.toggleSubtasks(item, checks.value.size) }
        }
        FocusCompactItemRow(
            item,
            meta,
            done,
            total,
            onToggle,
            onInspect,
            onMoveUp,
            onMoveDown,
            onSubtasks,
        ) {
            // Fold content of the row: the item's subtask list, built from the same checks state
            // that gives the counts.
            subtaskContent(model, item, checks)
        }
    }
}

private fun onCloneSession(model: FocusModel, sessionId: String) {
    model.cloneSession(sessionId)
}

// Returns its argument unchanged.
private fun passThroughInt4(v: Int) = v
private fun passThroughInt5(v: Int) = v


@Composable
private fun AnimatedVisibilityScope.DrawerScrim(settingsDrawerOpen: MutableState<Boolean>) {
    val scrimInteraction = remember { MutableInteractionSource() }
    val closeDrawer = remember { { writeSettingsDrawerOpen(settingsDrawerOpen, false) } }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.32f))
            .clickable(interactionSource = scrimInteraction, indication = null, onClick = closeDrawer),
    )
}

@Composable
private fun AnimatedVisibilityScope.SettingsDrawerContent(
    onNavigate: (Section) -> Unit,
    settingsDrawerOpen: MutableState<Boolean>,
) {
    val closeDrawer = remember { { writeSettingsDrawerOpen(settingsDrawerOpen, false) } }
    // The drawer is closed before navigating to Section.Backup, so it is already shut if this
    // screen is shown again.
    val closeThenOpenBackup = remember(onNavigate) {
        {
            writeSettingsDrawerOpen(settingsDrawerOpen, false)
            onNavigate(Section.Backup)
        }
    }
    SettingsScreen(
        onBack = closeDrawer,
        onOpenBackup = closeThenOpenBackup,
    )
}

@Composable
private fun ExtendDialogContent(
    model: FocusModel,
    showExtend: MutableState<Boolean>,
    sel: Pomodoro_session?,
) {
    // With no session, nothing is drawn, even when showExtend is true.
    if (sel == null) return
    // A session with no end date proposes its start plus 3 days as the initial end. An existing
    // end is proposed unchanged.
    val initialEnd = sel.date_end ?: isoAddDays(sel.date_start, 3)
    val closeExtend = remember { { writeShowExtend(showExtend, false) } }
    // Confirming saves the new end with the message "Session étendue", then hides the dialog.
    val confirmExtend = remember(model) {
        { end: String ->
            model.setExtension(end, "Session étendue")
            writeShowExtend(showExtend, false)
        }
    }
    // The restore action exists only when the session already has an end date. Otherwise null is
    // passed to ExtendDialog.
    val restoreOriginal = if (sel.date_end != null) {
        remember(model) {
            {
                model.setExtension(null)
                writeShowExtend(showExtend, false)
            }
        }
    } else {
        null
    }
    ExtendDialog(
        initialEnd,
        closeExtend,
        confirmExtend,
        restoreOriginal,
    )
}

private fun readCompactSettingsOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeCompactSettingsOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readInspectorItemId(state: MutableState<String?>): String? = state.value

private fun writeInspectorItemId(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * This and the following one-line functions forward a callback to the matching FocusModel method.
 * Some also reset a local UI flag.
 */
private fun onTabSelected(model: FocusModel, tab: FocusTab) {
    model.tab = tab
}

/**
 * Shared by the wide chip row and the compact settings sheet. The minutes are applied first, then
 * whichever flag was passed in is set to false.
 */
private fun pickTimerAndClose(
    model: FocusModel,
    showSettings: MutableState<Boolean>,
    minutes: Int,
) {
    model.pickTimerMinutes(minutes)
    writeShowSettings(showSettings, false)
}

private fun toggleSelect(model: FocusModel, id: String) {
    model.toggleSelect(id)
}

private fun toggleItem(model: FocusModel, item: Pomodoro_item) {
    model.toggleItem(item)
}

/**
 * The timer is started by item id, not by the item object.
 */
private fun startItemTimer(model: FocusModel, item: Pomodoro_item) {
    model.startTimer(item.id)
}

private fun changePriority(model: FocusModel, item: Pomodoro_item, priority: PomPriority) {
    model.setPriority(item, priority)
}

private fun deleteItem(model: FocusModel, item: Pomodoro_item) {
    model.removeItem(item)
}

private fun openQuickEdit(model: FocusModel, item: Pomodoro_item) {
    model.openQuickEdit(item)
}

private fun moveItem(model: FocusModel, from: Int, to: Int) {
    model.moveItem(from, to)
}

private fun cloneSession(model: FocusModel, id: String) {
    model.cloneSession(id)
}

private fun recordExercise(model: FocusModel, ex: String, absTime: Int, nbForc: Double) {
    model.recordBdnf(ex, absTime, nbForc)
}

private fun openBackupSettings(onNavigate: (Section) -> Unit, settingsDrawerOpen: MutableState<Boolean>) {
    writeSettingsDrawerOpen(settingsDrawerOpen, false)
    onNavigate(Section.Backup)
}

/**
 * Saves the new end date with its message, then closes the extension dialog.
 */
private fun confirmExtension(model: FocusModel, showExtend: MutableState<Boolean>, end: String) {
    model.setExtension(end, "Session étendue")
    writeShowExtend(showExtend, false)
}

private fun saveQuickEdit(model: FocusModel, text: String, minutes: Long?) {
    model.saveQuickEdit(text, minutes)
}

private fun readShowSettings(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowSettings(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowExtend(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowExtend(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSettingsDrawerOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeSettingsDrawerOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun toggleSubtask(model: FocusModel, item: Pomodoro_item, subId: String, done: Boolean) {
    model.toggleSubtask(item, subId, done)
}

/** Right column of the wide layout: the timer, then the inspector of the selected item. */
@Composable
private fun FocusRightPanel(model: FocusModel, repos: TeddRepositories) {
    // The panel width comes from FOCUS_PANE.default. The height fills the row, and a sunken
    // surface sets it apart from the list.
    Box(Modifier.width(FOCUS_PANE.default).fillMaxHeight().background(TeddTokens.surfaceSunken).padding(16.dp)) {
        focusRightPanelBody(model, repos)
    }
}

/** Inspector of the phone layout, in a bottom sheet: subtasks, priority, edit, place under. */
@Composable
private fun inspectorSheet(
    inspectorItem: Pomodoro_item?,
    repos: TeddRepositories,
    model: FocusModel,
    inspectorItemId: MutableState<String?>,
) {
    // Returns without drawing when the sheet has no resolved item.
    val item = inspectorItem ?: return
    // Subtasks come from the repository flow, starting from an empty list. Their count also feeds
    // placeTargets below.
    val checks = repos.pomodoroChecks.observeByItem(item.id).collectAsState(emptyList())
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ItemInspector(
            item = item,
            thread = model.resolveMeta(item),
            checks = checks.value,
            onToggleCheck = { id, checked -> subtaskToggled(model, item, id, checked) },
            onAddCheck = { label -> subtaskAdded(model, item, label) },
            onRemoveCheck = { id -> subtaskRemoved(model, id) },
            onEdit = { quickEditOpened(model, item, inspectorItemId) },
            onDetach = { id -> model.detachSubtask(id) },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One button per PomPriority entry. The entry whose value equals item.priority is
            // drawn as Primary, the others as Ghost.
            PomPriority.entries.forEach { p ->
                TeddButton(p.label, { priorityPicked(model, item, p) }, size = TeddButtonSize.Sm,
                    kind = if (p.value == item.priority) TeddButtonKind.Primary else TeddButtonKind.Ghost)
            }
        }
        // Each target is an id and title pair. A null title is shown as "Sans titre", and choosing
        // a target re-parents the item and closes the sheet.
        model.placeTargets(item, checks.value.size).forEach { (id, title) ->
            TextButton(onClick = { placedUnder(model, item, inspectorItemId, id) }) { Text("Placer sous « ${title ?: "Sans titre"} »") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both actions run their model call first and then clear the inspected id, so the
            // sheet closes after the item is started or removed.
            TeddButton("Lancer", { startItemTimer(model, item); writeInspectorItemId(inspectorItemId, null) }, kind = TeddButtonKind.Primary)
            TeddButton("Retirer", { deleteItem(model, item); writeInspectorItemId(inspectorItemId, null) }, kind = TeddButtonKind.Ghost)
        }
    }
}

/** Opens the inspector on a row, unless the row was just dropped after a reorder. */
private fun openInspectorLambda(locked: Boolean, item: Pomodoro_item, inspectorItemId: MutableState<String?>) {
    // While the row is locked after a drop, the tap is ignored and the inspected id stays
    // unchanged.
    if (!locked) writeInspectorItemId(inspectorItemId, item.id)
}

/** Subtasks under a compact row, shown while the item's fold is open. */
@Composable
private fun subtaskContent(model: FocusModel, item: Pomodoro_item, checks: State<List<Pomodoro_check>>) {
    // The first argument, model.subtasksShown for this item and its subtask count, is what
    // FocusSubtasks receives to decide the fold. Every edit callback forwards to the model.
    FocusSubtasks(
        model.subtasksShown(item, checks.value.size),
        checks.value,
        true,
        { id, checked -> toggleSubtask(model, item, id, checked) },
        { label -> model.addSubtask(item, label) },
        { id -> model.removeSubtask(id) },
        Modifier.padding(start = 40.dp, end = 8.dp, bottom = 4.dp),
        { id -> model.detachSubtask(id) },
    )
}
