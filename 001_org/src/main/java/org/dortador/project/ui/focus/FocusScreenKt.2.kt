package org.dortador.project.ui.focus

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valriza.db.Pomodoro_item
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.ReorderableState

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
    // Starts empty, so counts show 0 of 0 until the first emission.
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
        // Null when the item can't move up within its group; the remember key includes index, so
        // after a reorder the lambda moves from the row's current position.
        val onMoveUp: (() -> Unit)? = if (canMoveWithinGroup(list, index, -1)) {
            remember(model, index) { { model.moveItem(index, index - 1) } }
        } else {
            null
        }
        val onMoveDown: (() -> Unit)? = if (canMoveWithinGroup(list, index, 1)) {
            remember(model, index) { { model.moveItem(index, index + 1) } }
        } else {
            null
        }
        val meta: ItemMeta = model.resolveMeta(item)
        // Any nonzero checked flag counts as done; three checks with two set give 2 of 3.
        val done = checks.value.count { it.checked != 0L }
        val total = checks.value.size
        // Keyed on locked because the lambda captures its value, so it must be rebuilt when the
        // lock clears or sets.
        val onToggle = remember(locked, model, item) {
            {
                if (!locked) {
                    model.toggleItem(item)
                }
            }
        }
        val onInspect = remember(locked, item) {
            { openInspectorLambda(locked, item, inspectorItemId) }
        }
        // Reads checks.value at tap time, so the current subtask count is passed, not the one seen
        // at composition.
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
            subtaskContent(model, item, checks)
        }
    }
}

private fun onCloneSession(model: FocusModel, sessionId: String) {
    model.cloneSession(sessionId)
}
