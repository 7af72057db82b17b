package org.dortador.project.ui.focus

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.review.rememberReviewModel
import org.dortador.project.ui.review.ReviewView

/**
 * The model is remembered above the compact/expanded branch, so switching layouts keeps its state.
 * UI flags remembered inside each layout are lost on that switch.
 */
@Composable
fun FocusScreen(
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit,
    compact: Boolean,
) {
    val model: FocusModel = rememberFocusModel(repos)

    if (compact) {
        FocusCompactLayout(repos, model, onNavigate)
    } else {
        FocusExpandedLayout(model, repos, onNavigate)
    }
}

@Composable
private fun FocusExpandedLayout(
    model: FocusModel,
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit,
) {
    // Local UI flags are not stored in the model, so they reset whenever this layout leaves the
    // composition.
    var showSettings by remember { mutableStateOf(false) }
    var showExtend by remember { mutableStateOf(false) }
    // Settings drawer floating over the screen, opened from the nav rail.
    var settingsDrawerOpen by remember { mutableStateOf(false) }
    val session = model.currentSession
    // This is remembered outside the tab `when`, so timeline state survives switching tabs.
    val timeline = rememberTimelineState(model, repos)

    Box(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxSize().background(TeddTokens.Bg),
            verticalAlignment = Alignment.Top,
        ) {
            TeddNavRail(
                section = Section.Focus,
                onNavigate = onNavigate,
                onSettings = { settingsDrawerOpen = true },
            )
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
            ) {
                // While the session is null, only a placeholder shows here. The right panel and
                // the overlays below still render.
                if (session == null) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("Ouverture de la session…", color = TeddTokens.InkMuted, fontSize = 12.sp)
                    }
                } else {
                    FocusExpandedHeader(session, model.tab, { model.setTab(it) }, { showSettings = !showSettings })
                    // The banner appears only when `date_end` is set. Dismissing it clears the
                    // extension through the model.
                    session.date_end?.let {
                        FocusExtensionBanner(session.date_start, it, { model.setExtension(null) }, compact = false)
                    }
                    if (showSettings) {
                        // Chips de durée du timer
                        Row(
                            Modifier.fillMaxWidth().background(TeddTokens.Surface).padding(horizontal = 24.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Picking a duration also closes the chips row.
                            FocusDurationChips(model.timerMinutes, {
                                model.setTimerMinutes(it)
                                showSettings = false
                            })
                        }
                    }
                    when (model.tab) {
                        // `weight(1f)` gives the tab content all the height left under the header,
                        // banner and chips.
                        FocusTab.Today -> Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                            // Bannière de progression, au-dessus de la liste.
                            FocusProgressBlock(model, compact = false, onExtend = { showExtend = true })
                            FocusQuickAdd(model, compact = false)
                            FocusExpandedItemsList(
                                items = model.sortedItems,
                                resolveMeta = model.resolveMeta,
                                selectedItemId = model.selectedItemId,
                                onSelect = { model.selectItem(it) },
                                onEdit = { model.editItem(it) },
                                onDelete = { model.deleteItem(it) },
                                onPriority = { it2, p -> model.setPriority(it2, p) },
                                onToggle = { model.toggleItem(it) },
                                repos = repos,
                                model = model,
                                onOpenQuick = { model.setEditingQuick(it) },
                                onReorder = { from, to -> model.moveItem(from, to) },
                            )
                        }
                        FocusTab.Timeline -> FocusTimeline(timeline, compact = false, modifier = Modifier.weight(1f))
                        // This review model is remembered inside the Review branch only, so its
                        // state is dropped when another tab is selected.
                        FocusTab.Review -> ReviewView(
                            model = rememberReviewModel(repos),
                            compact = false,
                            modifier = Modifier.weight(1f),
                        )
                        else -> HistoryView(
                            repos,
                            history = model.history,
                            resolveMeta = model.resolveMeta,
                            onOpenItem = { id -> model.selectItem(id) },
                        )
                    }
                }
            }
            FocusRightPanel(model, repos)
        }

        // Children of the Box stack in call order, so everything from here on draws above the Row.
        // The scrim comes before the settings panel so the panel sits over it. The snackbar is
        // last so it stays on top.
        FocusRunEnd(model)
        // The dialog stays up while `bdnfOpen` is true, and cancel is what clears it.
        if (model.bdnfOpen) {
            BdnfPauseDialog(
                onConfirm = { mod, note, wasted -> model.onBdnf(mod, note, wasted) },
                onCancel = { model.setBdnfOpen(false) },
            )
        }
        // Scrim behind the settings panel; tapping it closes the drawer.
        AnimatedVisibility(
            visible = settingsDrawerOpen,
            enter = fadeIn(tween(180)),
            exit = fadeOut(tween(180)),
        ) { SettingsScrim(onDismiss = { settingsDrawerOpen = false }) }
        // Settings panel sliding in from the right edge.
        AnimatedVisibility(
            visible = settingsDrawerOpen,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally(
                tween(280),
            ) { it },
            exit = slideOutHorizontally(
                tween(220),
            ) { it },
        ) {
            // The `{ it }` offsets slide by the panel's full width, so it enters and leaves
            // entirely off the right edge.
            SettingsPanel(onNavigate = onNavigate, onClose = { settingsDrawerOpen = false })
        }
        // Panel for extending the current session.
        AnimatedVisibility(
            visible = showExtend,
            enter = fadeIn(tween(160)),
            exit = fadeOut(tween(140)),
        ) {
            // `session` may be null here, since this overlay is outside the null check above.
            ExtendPanel(
                session = session,
                model = model,
                onClose = { showExtend = false },
            )
        }
        // The dialog is shown for as long as `editingQuick` is non-null.
        model.editingQuick?.let { quick ->
            QuickEditDialog(
                quick = quick,
                onDelete = { model.setEditingQuick(null) },
                onSave = { name, score -> model.saveQuick(name, score) },
            )
        }
        FocusTimelineOverlays(timeline, model, compact = false)
        FocusSnackbar(model.snackbar, keepAboveFooter = 18.dp)
    }
}
