/*
 * Builds the expanded focus screen's header and its list of the day's items. The header shows the
 * session's timer length, a row of tabs tied to FocusTab entries, and a settings button. The list
 * draws each item as a reorderable row. Each row watches its own subtask checks in the repository
 * and passes their counts and open state both to the row and to an inline subtask panel. Changes
 * go back through FocusModel or through callbacks supplied by the caller.
 */
package org.dortador.project.ui.focus

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valriza.db.Pomodoro_item
import com.valriza.db.Pomodoro_session

import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.ReorderableColumn
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddScreenHeader
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTab
import org.dortador.project.ui.TeddTabs
import org.dortador.project.ui.pomodoro.PomPriority
import org.dortador.project.ui.rememberReorderableState

@Composable
fun FocusExpandedHeader(
    session: Pomodoro_session,
    tab: FocusTab,
    onTab: (FocusTab) -> Unit,
    onToggleSettings: () -> Unit,
) {
    // The subtitle shows the session's timer length, so timer_minutes = 25 gives "Liste du jour ·
    // 25 min".
    TeddScreenHeader(
        "Focus",
        Modifier.padding(start = TeddSpace.s8, end = TeddSpace.s6, top = TeddSpace.s5, bottom = TeddSpace.s3),
        "Liste du jour · ${session.timer_minutes} min",
    ) {
        // Tab ids must match FocusTab entry names exactly, because the selected id is tab.name and
        // a clicked id is looked up by name. An id with no matching entry is dropped without
        // calling onTab.
        TeddTabs(
            listOf(
                TeddTab("Today", "Aujourd'hui"),
                TeddTab("Timeline", "Échelle"),
                TeddTab("History", "Historique"),
                TeddTab("Review", "Révisions"),
            ),
            tab.name,
            { id -> FocusTab.entries.firstOrNull { it.name == id }?.let(onTab) },
        )
        TeddIconButton(onToggleSettings) {
            // Réglages de la session.
            FocusExpandedPartsIcons.settingsIcon()
        }
    }
}

// ── Zone scrollable : lignes d'items réordonnables ─────────
@Composable
fun FocusExpandedItemsList(
    items: List<Pomodoro_item>,
    resolveMeta: (Pomodoro_item) -> ItemMeta,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onToggle: (Pomodoro_item) -> Unit,
    onStartTimer: (Pomodoro_item) -> Unit,
    onSetPriority: (Pomodoro_item, PomPriority) -> Unit,
    onRemove: (Pomodoro_item) -> Unit,
    // Nécessaires pour la sous-liste inline (collectAsState en bas).
    repos: TeddRepositories,
    model: FocusModel,
    // Ouvre l'édition de l'item.
    onEdit: (Pomodoro_item) -> Unit = {},
    // Réordonnancement par glissement.
    // (fromIdx, toIdx) indices dans la liste affichée ;
    // null = items non déplaçables.
    onMove: ((Int, Int) -> Unit)? = null,
) {
    // An empty list shows the empty-day placeholder and returns before any reorder state or scroll
    // state is created.
    if (items.isEmpty()) {
        FocusEmptyToday()
        return
    }
    val reordering = rememberReorderableState()
    // Rows are keyed by item.id, so a row keeps its identity when it moves. A drop calls onMove
    // with the displayed indices, and nothing happens when onMove is null.
    ReorderableColumn(
        items = items,
        keyOf = { it.id },
        state = reordering,
        onReorder = { from, to -> onMove?.invoke(from, to) },
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) { index, item, handle ->
        val meta = resolveMeta(item)
        // Sous-tâches de l'item.
        val checks by repos.pomodoroChecks
            .observeByItem(item.id)
            .collectAsState(emptyList())
        // Juste après un drop, clic et coche de la row sont ignorés.
        val locked = reordering.recentlyDropped
        // The arrows appear only when reordering is on and canMoveWithinGroup allows a step of one
        // in that direction. The move then goes to index - 1 or index + 1 in the displayed list.
        val canUp = onMove != null && canMoveWithinGroup(items, index, -1)
        val canDown = onMove != null && canMoveWithinGroup(items, index, 1)
        // The observed check count is passed to subtasksShown, placeTargets and toggleSubtasks, so
        // all three work from the same count.
        val open = model.subtasksShown(item, checks.size)
        Column(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 3.dp)
                // Toute la ligne sert de poignée de glissement si le reorder est actif.
                .then(if (onMove != null) handle else Modifier),
        ) {
            val placeTargets = model.placeTargets(item, checks.size)
            val moveUp: (() -> Unit)? =
                if (canUp) { { onMove?.invoke(index, index - 1) } } else null
            val moveDown: (() -> Unit)? =
                if (canDown) { { onMove?.invoke(index, index + 1) } } else null
            // A check counts as done when its stored Long is nonzero. For example, checked values
            // 0, 1 and 1 give completed = 2 and total = 3.
            val doneCount = checks.count { it.checked != 0L }
            val subtotalCount = checks.size

            // Only click and toggle are blocked just after a drop. Start, priority, delete, edit,
            // the arrows and the subtask actions still work while locked.
            PomodoroItemRow(
                item,
                meta,
                active = selectedId == item.id,
                onClick = {
                    if (!locked) {
                        onSelect(item.id)
                    }
                },
                onToggle = {
                    if (!locked) onToggle(item)
                },
                onStartOne = { onStartTimer(item) },
                onSetPriority = { p -> onSetPriority(item, p) },
                onDelete = { onRemove(item) },
                completed = doneCount,
                total = subtotalCount,
                onEdit = { onEdit(item) },
                onMoveUp = moveUp,
                onMoveDown = moveDown,
                subtasksOpen = open,
                onToggleSubtasks = { model.toggleSubtasks(item, checks.size) },
                onOpenSubtaskEditor = { model.openSubtasks(item) },
                placeTargets = placeTargets,
                onPlaceUnder = { parentId -> model.placeUnder(item, parentId) },
            )
            // The panel gets the same open flag as the row, so it shows exactly when the row
            // reports its subtasks as open. The start padding of 68.dp indents it under the row.
            FocusSubtasks(
                open,
                checks,
                false,
                { id, checked -> model.toggleSubtask(item, id, checked) },
                { label -> model.addSubtask(item, label) },
                { id -> model.removeSubtask(id) },
                Modifier.padding(start = 68.dp, end = 12.dp, bottom = 4.dp),
                { checkId -> model.detachSubtask(checkId) },
            )
        }
    }
}
