/*
 * Builds the Objectives screen in Compose. ObjectivesScreen creates one ObjectivesModel, starts
 * the coroutine effects that load categories, counts, objectives and year counts, and applies an
 * optional deep-linked objective id before handing off to ObjectivesScreenInternal. That function
 * uses the layout reported by ResponsiveContentScaffold to choose between the expanded layout and
 * a compact column. Both layouts read and write the same model fields: selected category, tab,
 * year, editor state, detail id and snackbar. So every chip, tab or card callback only mutates the
 * model, and recomposition shows the result. The expanded layout also stacks right-edge drawers
 * for the editor, the detail view and settings over the main pane, and each drawer closes through
 * its own scrim.
 */
package org.dortador.project.ui.objectives

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddSnackbarHost
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.nav.PillarTabs
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddNavRail

/**
 * The Objectives screen: hero banner + year nav + tabs, with a left category
 * sidebar on expanded layouts and category *chips* on compact layouts. All
 * data lives behind [TeddRepositories]; all state behind [ObjectivesModel].
 */
@Composable
fun ObjectivesScreen(
    repos: TeddRepositories,
    modifier: Modifier = Modifier,
    initialEditorObjectiveId: Long? = null,
) {
    // The scope is tied to this composition, so coroutines the model launches on it are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // remember with no keys keeps a single model for the life of this composition. A different
    // repos passed in later does not reach the model, only the effects below that are keyed on
    // repos.
    val model = remember { ObjectivesModel(repos, scope) }

    // Keyed on repos, so categories load once and load again only when a different repositories
    // object is passed in.
    LaunchedEffect(repos) { model.refreshCategories() }

    // UTC month boundary; re-check hourly so an overnight session doesn't
    // leave last month flagged as current.
    val currentMonthUtc = remember { mutableStateOf(nowMonth()) }
    // Keyed on Unit, this loop starts once and runs until the screen leaves composition, which
    // cancels it inside the delay. Counts refresh at start and then once per hour.
    LaunchedEffect(Unit) {
        while (true) {
            model.refreshCounts()
            // 60 * 60 * 1000 is 3,600,000 ms, one hour between checks.
            kotlinx.coroutines.delay(60 * 60 * 1000L)
            // mutableStateOf compares by equality by default, so an unchanged month causes no
            // recomposition. The effects keyed on this value restart only when the month actually
            // rolls over.
            currentMonthUtc.value = nowMonth()
        }
    }

    // key() discards and recreates the effect inside it whenever the shared calendar id changes.
    // This restarts objective observation for the new calendar even when the model and the month
    // are unchanged.
    key(repos.currentSharedCalendarId) {
        LaunchedEffect(model, currentMonthUtc.value) {
            // The effect is cancelled and relaunched with the new month each time currentMonthUtc
            // changes, and also when the calendar key changes.
            model.observeObjectives(currentMonthUtc.value)
        }
    }
    // This effect sits outside the key block, so switching calendars does not restart the year
    // counts. Only a new model or a new month restarts them.
    LaunchedEffect(model, currentMonthUtc.value) {
        model.observeYearCounts(currentMonthUtc.value)
    }

    // Deep link: open the editor for a specific objective.
    LaunchedEffect(initialEditorObjectiveId, repos) {
        // Each early return leaves the effect with nothing changed, either when no id was given or
        // when the lookup finds no objective.
        val id = initialEditorObjectiveId ?: return@LaunchedEffect
        val obj = repos.objectives().getById(id) ?: return@LaunchedEffect
        // Integer division by 100 gives the year. For example, an objectiveMonth of 202403 sets
        // viewingYear to 2024.
        model.viewingYear = obj.objectiveMonth / 100
        // The tab switches to Active only when the objective's month is the current one. Otherwise
        // the tab keeps whatever the user had selected.
        if (isCurrent(obj.objectiveMonth, currentMonthUtc.value)) {
            model.selectedTab = ObjectiveTab.Active
        }
        // The editor opens last, after the year and tab have been set, so the list behind the
        // drawer shows the objective's year.
        model.openEditor(obj)
    }

    // Only the month value is passed down, not its state holder, so the child recomposes when the
    // month changes.
    ObjectivesScreenInternal(
        model = model,
        repos = repos,
        currentMonthUtc = currentMonthUtc.value,
        modifier = modifier,
    )
}

@Composable
private fun ObjectivesScreenInternal(
    model: ObjectivesModel,
    repos: TeddRepositories,
    currentMonthUtc: Long,
    modifier: Modifier = Modifier,
) {
    // The host state comes from the model, so messages the model raises show in the same snackbar
    // host that both layouts render.
    val snackbarHostState = model.snackbar

    // The content lambda receives the scaffold's padding, the chosen layout and a compact flag,
    // and builds one of the two trees from them.
    ResponsiveContentScaffold(
        currentSection = Section.Objectives,
        onNavigate = {},
        snackbarHostState = snackbarHostState,
        modifier = modifier,
        backgroundColor = TeddTokens.bg,
    ) { innerPadding, layout, isCompact ->
        val layoutDirection = LocalLayoutDirection.current

        // The expanded branch ends in an early return, so the compact tree below is composed only
        // for other layouts.
        if (layout == ResponsiveContentScaffold.Layout.Expanded) {
            // The padding is rebuilt side by side, with start and end resolved against the current
            // layout direction. This keeps the insets correct in both left-to-right and
            // right-to-left locales.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        PaddingValues(
                            start = innerPadding.calculateStartPadding(layoutDirection),
                            top = innerPadding.calculateTopPadding(),
                            end = innerPadding.calculateEndPadding(layoutDirection),
                            bottom = innerPadding.calculateBottomPadding(),
                        ),
                    ),
            ) {
                // This call always shows the sidebar, so the category chips row inside the
                // expanded layout stays hidden. Rail and tab navigation here reaches a lambda that
                // does nothing.
                ObjectivesExpandedLayout(
                    model = model,
                    repos = repos,
                    onNavigate = { },
                    showSidebar = true,
                )
            }
            // Returning from the scaffold's content lambda skips the compact Box entirely.
            return@ResponsiveContentScaffold
        }

        // The compact path stacks the header pieces and the body in one column, with no sidebar
        // and no rail.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(TeddTokens.bg),
        ) {
            // The filtered list is computed once per recomposition and used both for the empty
            // check and for the list.
            val filtered = model.filteredObjectives(currentMonthUtc)

            Column(modifier = Modifier.fillMaxSize()) {
                HeroHeader(model, currentMonthUtc, isCompact = isCompact)
                CategoryChips(model, isCompact = isCompact)
                YearNavPill(model)
                TabBar(model, currentMonthUtc)

                // Case order matters. An error wins over everything else. The skeleton shows only
                // while loading with nothing loaded yet, so a refresh over existing data keeps the
                // list visible. After that come the empty state, then the list.
                when {
                    model.errorMessage != null -> ErrorState(model)
                    model.isLoading && model.objectives.isEmpty() ->
                        LoadingSkeleton(isCompact = isCompact)
                    filtered.isEmpty() -> EmptyState(model, isCompact = isCompact)
                    else -> ObjectivesList(
                        filtered = filtered,
                        model = model,
                        currentMonthUtc = currentMonthUtc,
                        repos = repos,
                        isCompact = isCompact,
                    )
                }
            }

            // Dialogs and the snackbar come after the column in the Box, so they draw on top of
            // the content.
            ObjectivesDialogs(model = model, repos = repos)
            TeddSnackbarHost(hostState = model.snackbar)
        }
    }
}

@Composable
private fun ObjectivesExpandedLayout(
    model: ObjectivesModel,
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit,
    showSidebar: Boolean,
) {
    // The settings drawer flag lives in this composable, not the model, so it resets to closed
    // whenever this layout leaves composition.
    val settingsOpen = remember { mutableStateOf(false) }
    // This layout reads model.filtered, while the compact path calls filteredObjectives with the
    // current month.
    val filtered = model.filtered

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize().background(TeddTokens.bg)) {
            // Persistent left rail.
            Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                // Rail selections go to onNavigate. The settings button only flips the local flag
                // that opens the settings drawer below.
                TeddNavRail(
                    selected = Section.Objectives,
                    onSelect = onNavigate,
                    onOpenSettings = { settingsOpen.value = true },
                )

                // Exactly one of the sidebar or the category chips row further down is shown,
                // depending on showSidebar. The sidebar's two category callbacks write different
                // fields: selectedCat, which the header and chips read, and selectedCategory.
                if (showSidebar) {
                    // Left sidebar — Categories + the categories-Manage footer.
                    Sidebar(
                        categories = model.categories,
                        allAssignmentCount = model.objectives.size,
                        activeCountByCategory = model.activeCount,
                        selectedCategory = model.selectedCat,
                        onSelectCategory = { model.selectedCat = it },
                        onChangeCategory = { model.selectedCategory = it },
                        onOpenCategoryManager = { model.isCategoryManagerOpen = true },
                    )
                }

                // Main pane — pillar tabs, header, filters, the year/status
                // strip, then the objectives body.
                Column(modifier = Modifier.fillMaxSize().weight(1f)) {
                    PillarTabs(Section.Objectives, onNavigate, false)
                    // The count shown is the size of the filtered list, so it reflects search,
                    // category and skill filters, not the total.
                    MainHeader(
                        selectedCategory = model.selectedCat,
                        assignmentCount = filtered.size,
                        search = model.search,
                        onSearchChange = { model.search = it },
                        viewMode = model.viewMode,
                        onViewModeChange = { model.setViewMode(it) },
                        sortMode = model.sortMode,
                        onSortModeChange = { model.setSortMode(it) },
                        onNewObjective = { model.openEditor() },
                        categories = model.categories,
                    )
                    // Skill chips sit right under the header.
                    if (model.skills.isNotEmpty()) {
                        // The skill row is hidden when the model has no skills. Choosing all
                        // writes the literal "All objectives" into selectedSkill rather than
                        // clearing it.
                        ObjectivesSkillChips(
                            skills = model.skills,
                            selectedSkill = model.selectedSkill,
                            onSelectAll = { model.selectedSkill = "All objectives" },
                            onSelectSkill = { name -> model.selectedSkill = name },
                            modifier = Modifier.padding(start = 24.dp, end = 24.dp, top = 10.dp),
                            onNavigateToSkill = { name -> onNavigate(Section.Skills(name)) },
                        )
                    }
                    // This row appears only when the sidebar is off, so category selection is
                    // never shown twice.
                    if (!showSidebar) {
                        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                            ObjectivesCategoryChips(
                                categories = model.categories,
                                selected = model.selectedCat,
                                allAssignmentsCount = model.objectives.size,
                                onSelectCategory = { model.selectedCat = it },
                                onOpenManager = { model.isCategoryManagerOpen = true },
                            )
                        }
                    }
                    // Year & status tile strip. The tiles show counts scoped
                    // to the selected year.
                    YearAndTabsRow(
                        years = model.years,
                        selectedYear = model.selectedYear,
                        onSelectYear = { model.viewingYear = it },
                        selectedTab = model.selectedTab,
                        onSelectTab = { model.selectedTab = it },
                        activeInYear = model.activeCountForYear,
                        doneInYear = model.doneCountForYear,
                        totalInYear = model.objectivesForYear.size,
                    )
                    // hasSearch tells the empty block whether the list is empty because of a
                    // non-blank search or because there are no objectives at all.
                    if (filtered.isEmpty()) {
                        EmptyStateBlock(
                            hasSearch = model.search.isNotBlank(),
                            onNew = { model.openEditor() },
                        )
                    } else {
                        // Each body groups the objectives by month under
                        // section headers.
                        when (model.viewMode) {
                            // List mode emits one header item and then one card per objective for
                            // each month group, all in a single LazyColumn.
                            ViewMode.List -> {
                                LazyColumn(
                                    modifier = Modifier.fillMaxSize(),
                                    contentPadding = PaddingValues(start = 28.dp, end = 28.dp, top = 20.dp, bottom = 80.dp),
                                    verticalArrangement = Arrangement.spacedBy(12.dp),
                                ) {
                                    // isCurrent is computed per group against the full
                                    // model.objectives, not the filtered list. Header keys carry
                                    // an "h-" prefix, while objective items are keyed by id.
                                    filtered.groupsByMonth().forEachIndexed { _, group ->
                                        val isCurrent = group.isCurrentMonth(model.objectives)
                                        item(key = "h-${group.anchorMonth}") {
                                            MonthGroupHeader(
                                                anchorMonth = group.anchorMonth,
                                                objectiveCount = group.objectiveCount,
                                                isLast = group.isLast,
                                                isCurrent = isCurrent,
                                            )
                                        }
                                        // Tapping a card sets detailObjectiveId, which opens the
                                        // detail drawer below. Delete goes through requestDelete
                                        // rather than removing the objective directly.
                                        itemsIndexed(group.objectives, key = { _, o -> o.id }) { _, o ->
                                            ObjectiveListCard(
                                                objective = o,
                                                isCurrent = isCurrent,
                                                skillColorByName = model.skillColorByName,
                                                onClick = { model.detailObjectiveId = o.id },
                                                onToggleFavorite = { model.toggleFavorite(o) },
                                                onDelete = { model.requestDelete(o) },
                                                onStartInSubcat = { model.setStartInSub(o) },
                                            )
                                        }
                                    }
                                }
                            }
                            // Adaptive(260.dp) fits as many columns of at least 260dp as the width
                            // allows. For example, a 1100dp pane minus 56dp of padding leaves
                            // 1044dp, and (1044+14)/(260+14) is about 3.86, so the grid shows 3
                            // columns.
                            ViewMode.Grid -> {
                                LazyVerticalGrid(
                                    columns = GridCells.Adaptive(260.dp),
                                    modifier = Modifier.fillMaxSize(),
                                    contentPadding = PaddingValues(start = 28.dp, end = 28.dp, top = 20.dp, bottom = 80.dp),
                                    verticalArrangement = Arrangement.spacedBy(14.dp),
                                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                                ) {
                                    filtered.groupsByMonth().forEach { group ->
                                        val isCurrent = group.isCurrentMonth(model.objectives)
                                        // maxLineSpan makes each month header fill a whole row, so
                                        // every group starts on a fresh line of the grid.
                                        item(
                                            key = "h-${group.anchorMonth}",
                                            span = { androidx.compose.foundation.lazy.grid.GridItemSpan(maxLineSpan) },
                                        ) {
                                            MonthGroupHeader(
                                                anchorMonth = group.anchorMonth,
                                                objectiveCount = group.objectiveCount,
                                                isLast = group.isLast,
                                                isCurrent = isCurrent,
                                            )
                                        }
                                        // Tiles receive the whole model and wire their own
                                        // actions, unlike the list cards, which get individual
                                        // callbacks.
                                        items(group.objectives, key = { it.id }) { o ->
                                            ObjectiveTile(o, isCurrent = isCurrent, model = model)
                                        }
                                    }
                                }
                            }
                            // Cards mode uses wider cells. The same 1044dp of space gives
                            // (1044+18)/(440+18), about 2.3, so 2 columns.
                            ViewMode.Cards -> {
                                LazyVerticalGrid(
                                    columns = GridCells.Adaptive(440.dp),
                                    modifier = Modifier.fillMaxSize(),
                                    contentPadding = PaddingValues(start = 28.dp, end = 28.dp, top = 20.dp, bottom = 80.dp),
                                    verticalArrangement = Arrangement.spacedBy(18.dp),
                                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                                ) {
                                    filtered.groupsByMonth().forEach { group ->
                                        val isCurrent = group.isCurrentMonth(model.objectives)
                                        item(
                                            key = "h-${group.anchorMonth}",
                                            span = { androidx.compose.foundation.lazy.grid.GridItemSpan(maxLineSpan) },
                                        ) {
                                            MonthGroupHeader(
                                                anchorMonth = group.anchorMonth,
                                                objectiveCount = group.objectiveCount,
                                                isLast = group.isLast,
                                                isCurrent = isCurrent,
                                            )
                                        }
                                        // Each rich card exposes month stepping, task stepping,
                                        // promotion and completion, and each of these calls the
                                        // matching model method for that objective.
                                        items(group.objectives, key = { it.id }) { o ->
                                            ObjectiveRichCard(
                                                objective = o,
                                                repos = repos,
                                                skillColorByName = model.skillColorByName,
                                                isCurrent = isCurrent,
                                                onClick = { model.detailObjectiveId = o.id },
                                                onEdit = { model.openEditor(o) },
                                                onDelete = { model.requestDelete(o) },
                                                onToggleFavorite = { model.toggleFavorite(o) },
                                                onPrev = { model.showPrevMonth(o) },
                                                onNext = { model.showNextMonth(o) },
                                                onTaskPrev = { model.prevTask(o) },
                                                onTaskNext = { model.nextTask(o) },
                                                onPromote = { model.promoteTask(o) },
                                                onToggleComplete = { model.toggleObjectiveComplete(o) },
                                                onJumpToActiveMonth = { model.jumpToActiveMonth(o) },
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Right-edge drawers slide in over a scrim.
        Scrim(visible = model.editorState !is ObjectiveEditorState.Closed) { model.closeEditor() }
        // The editor drawer is visible whenever editorState is anything other than Closed. It
        // slides in from its own full width over 280 ms and out over 220 ms, while its scrim
        // closes the editor on tap.
        AnimatedVisibility(
            visible = model.editorState !is ObjectiveEditorState.Closed,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally(animationSpec = tween(280), initialOffsetX = { it }),
            exit = slideOutHorizontally(animationSpec = tween(220), targetOffsetX = { it }),
        ) {
            ObjectiveEditorPanel(
                model = model,
                repos = repos,
                onClose = { model.closeEditor() },
            )
        }

        // The detail drawer comes later in the Box than the editor, so if both are open the detail
        // panel draws on top. Tapping its scrim clears detailObjectiveId.
        Scrim(visible = model.detailObjectiveId != null) { model.detailObjectiveId = null }
        AnimatedVisibility(
            visible = model.detailObjectiveId != null,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally(animationSpec = tween(280), initialOffsetX = { it }),
            exit = slideOutHorizontally(animationSpec = tween(220), targetOffsetX = { it }),
        ) {
            // The detail panel gets onNavigate, so it can leave this screen for another section.
            ObjectiveDetailPanel(
                model = model,
                repos = repos,
                onClose = { model.detailObjectiveId = null },
                onNavigate = onNavigate,
            )
        }

        // Settings is the last of the three drawers, so it draws above the editor and the detail
        // panel when they overlap.
        Scrim(visible = settingsOpen.value) { settingsOpen.value = false }
        AnimatedVisibility(
            visible = settingsOpen.value,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally(animationSpec = tween(280), initialOffsetX = { it }),
            exit = slideOutHorizontally(animationSpec = tween(220), targetOffsetX = { it }),
        ) {
            // Closing settings only resets the local flag, which also hides the scrim above it.
            SettingsPanel(
                onNavigate = onNavigate,
                onClose = { settingsOpen.value = false },
            )
        }

        // Dialogs and the snackbar are drawn after the drawers, so they stay visible above any
        // open panel.
        ObjectivesDialogs(model = model, repos = repos)
        TeddSnackbarHost(hostState = model.snackbar)
    }
}
