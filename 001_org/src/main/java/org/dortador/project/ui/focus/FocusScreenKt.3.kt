package org.dortador.project.ui.focus

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.valriza.db.Pomodoro_item
import com.valriza.db.Pomodoro_session
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.pomodoro.PomPriority
import org.dortador.project.ui.pomodoro.isoAddDays
import org.dortador.project.ui.settings.SettingsScreen

// Returns its argument unchanged.
private fun passThroughInt4(v: Int) = v
private fun passThroughInt5(v: Int) = v


@Composable
private fun AnimatedVisibilityScope.DrawerScrim(settingsDrawerOpen: MutableState<Boolean>) {
    val scrimInteraction = remember { MutableInteractionSource() }
    // A tap anywhere on the scrim closes the drawer. A null indication means no ripple is drawn on
    // the dimmed area.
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
    // The drawer is closed before navigating to Backup. Keying remember on onNavigate rebuilds the
    // lambda when the caller passes a new callback, so an outdated one is never invoked.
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
    // Without a selected session there is nothing to extend, so nothing is drawn.
    if (sel == null) return
    // With no end date yet, the dialog opens at three days after the start date. For example, a
    // start of 2024-01-10 gives 2024-01-13.
    val initialEnd = sel.date_end ?: isoAddDays(sel.date_start, 3)
    val closeExtend = remember { { writeShowExtend(showExtend, false) } }
    // Keyed on model so the remembered lambda targets the current model instance.
    val confirmExtend = remember(model) {
        { end: String ->
            model.setExtension(end, "Session étendue")
            writeShowExtend(showExtend, false)
        }
    }
    // Restoring only applies when the session already has an end date. Otherwise this stays null,
    // so ExtendDialog gets no restore action.
    val restoreOriginal = if (sel.date_end != null) {
        remember(model) {
            {
                // Passing null clears the extension before the dialog closes.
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

private fun onTabSelected(model: FocusModel, tab: FocusTab) {
    model.setTab(tab)
}

private fun pickTimerAndClose(
    model: FocusModel,
    showSettings: MutableState<Boolean>,
    minutes: Int,
) {
    // The timer length is applied before the settings panel is hidden.
    model.pickTimerMinutes(minutes)
    writeShowSettings(showSettings, false)
}

private fun toggleSelect(model: FocusModel, id: String) {
    model.toggleSelect(id)
}

private fun toggleItem(model: FocusModel, item: Pomodoro_item) {
    model.toggleItem(item)
}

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

/**
 * Mirrors closeThenOpenBackup: the drawer closes, then navigation happens.
 */
private fun openBackupSettings(onNavigate: (Section) -> Unit, settingsDrawerOpen: MutableState<Boolean>) {
    writeSettingsDrawerOpen(settingsDrawerOpen, false)
    onNavigate(Section.Backup)
}

/**
 * Same order as confirmExtend: the extension is saved first, then the dialog is hidden.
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
