package org.dortador.project.ui.focus

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddBottomSheet
import org.dortador.project.ui.TeddCollapsingLayout
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav
import org.dortador.project.ui.review.ReviewView
import org.dortador.project.ui.review.rememberReviewModel

@Composable
private fun FocusCompactLayout(model: FocusModel, repos: TeddRepositories, onNavigate: (Section) -> Unit) {
    val scope = rememberCoroutineScope()
    val settingsOpen = remember { mutableStateOf(false) }
    val inspectorItemId = remember { mutableStateOf<String?>(null) }

    val session = model.currentSession
    // Created outside the tab switch so its state survives tab changes and the timeline overlays
    // can use it on any tab.
    val timeline = rememberTimelineState(model, repos)

    // The Box lets the dialogs, overlays, snackbar and sheets below draw over the Column; later
    // children draw on top, so the two sheets cover everything else.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(TeddTokens.bg)) {

    // imePadding shrinks the column when the keyboard opens, so the bottom nav stays above it.
    Column(modifier = Modifier
        .fillMaxSize()
        .imePadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Header.
        FocusCompactHeader(model.timerMinutes, onSettings = { settingsOpen.value = true })

        // Tabs.
        Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            // The row scrolls horizontally, so tabs wider than the screen stay reachable instead
            // of being clipped.
            FocusTabs(model.tab, onSelect = { t -> onTabSelected(model, t) })
        }

        // Content.
        when (model.tab) {
            FocusTab.Today -> {
                // While no session exists yet, a placeholder takes the content slot.
                if (session == null) {
                    // weight(1F) gives the content the height left between the tabs and the bottom
                    // nav, keeping the nav pinned at the bottom.
                    Box(modifier = Modifier.weight(1F).fillMaxWidth(), contentAlignment = Alignment.Center) { Text("Ouverture de la session…", color = TeddTokens.inkMuted, fontSize = 12.sp) }
                } else {
                    TeddCollapsingLayout(modifier = Modifier.weight(1F).fillMaxWidth(),
                        headerContent = { todaySession(model, session) },
                        listContent = { todayItems(model, repos, inspectorItemId) },
                    )
                }
            }
            FocusTab.Timeline -> {
                FocusTimeline(state = timeline, compact = true, modifier = Modifier.weight(1F))
            }
            FocusTab.History -> FocusCompactHistory(model.history, repos, model.resolveMeta, onClick = { id -> onHistorySelected(model, id) }, modifier = Modifier.weight(1F))
            FocusTab.Review -> ReviewView(rememberReviewModel(repos), compact = true, modifier = Modifier.weight(1F))
        }

        // Bottom nav.
        TeddBottomNav(
            active = Section.Focus,
            onSelect = onNavigate,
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
    FocusTimelineOverlays(timelineState = timeline, model = model, compact = true)

    FocusSnackbar(model.snackbar, bottomPadding = 100.dp)

    FocusRunEnd(model)
    // The dialog exists only while bdnfOpen is true; dismissing it clears the flag.
    if (model.bdnfOpen) {
        BdnfPauseDialog(
            onSave = { note, duration, bdnf -> saveBdnf(model, note, duration, bdnf) },
            onDismiss = { model.bdnfOpen = false },
        )
    }
    TeddBottomSheet(
        open = settingsOpen.value,
        onDismiss = { settingsOpen.value = false },
    ) {
        settingsSheet(model, settingsOpen)
    }
    // The item is looked up again on every recomposition, so if it leaves model.items the sheet
    // closes even though the id stays set.
    val inspectorItem = inspectorItemId.value?.let { id ->
        model.items.find { it.id == id }
    }
    TeddBottomSheet(
        open = inspectorItem != null,
        onDismiss = { inspectorItemId.value = null },
    ) {
        inspectorSheet(inspectorItem, repos, model, inspectorItemId)
    }
    }
}
