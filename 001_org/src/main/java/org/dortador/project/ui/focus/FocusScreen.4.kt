package org.dortador.project.ui.focus

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valriza.db.Pomodoro_item
import com.valriza.db.Pomodoro_session
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.ReorderableColumn
import org.dortador.project.ui.rememberReorderableState
import org.dortador.project.ui.pomodoro.PomPriority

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

@Composable
private fun FocusListSection(model: FocusModel, repos: TeddRepositories, inspectorItemId: MutableState<String?>) {
    Column(Modifier.fillMaxSize()) {
        FocusQuickAdd(model, true)

        if (model.sortedItems.isEmpty()) {
            // The weight makes the empty placeholder fill the same space the list would take.
            FocusEmptyToday(modifier = Modifier.weight(1f))
        } else {
            // Remembered inside the non-empty branch, so emptying the list discards this state and
            // a later non-empty list starts with a fresh one.
            val reorderState = rememberReorderableState()
            ReorderableColumn(
                model.sortedItems,
                { it.id },
                reorderState,
                { from, to -> reorderItems(model, from, to) },
                Modifier.weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) { idx, item, mod ->
                focusItemRow(
                    repos = repos,
                    reorderState = reorderState,
                    model = model,
                    inspectorItemId = inspectorItemId,
                    idx = idx, item = item, modifier = mod,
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
private fun quickEditOpened(model: FocusModel, inspectorItem: Pomodoro_item, inspectorItemId: MutableState<String?>) {
    // The id is cleared before openQuickEdit, so no item stays inspected once quick edit opens.
    inspectorItemId.value = null
    model.openQuickEdit(inspectorItem)
}
private fun placedUnder(model: FocusModel, inspectorItem: Pomodoro_item, inspectorItemId: MutableState<String?>, parentId: String) {
    model.placeUnder(inspectorItem, parentId)
    // The id is cleared only after placeUnder returns, so a throwing call leaves the item still
    // inspected.
    inspectorItemId.value = null
}
