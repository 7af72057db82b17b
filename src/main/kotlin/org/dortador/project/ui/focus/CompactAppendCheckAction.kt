package org.dortador.project.ui.focus

import androidx.compose.runtime.State
import com.valriza.db.Pomodoro_check
import com.valriza.db.Pomodoro_item
import org.dortador.project.db.TeddRepositories

/**
 * Index comes from the current snapshot of checks, so the list must belong to this item; with
 * indexes 0, 2, 5 the new check gets 6.
 */
internal suspend fun appendCompactCheck(
    repos: TeddRepositories,
    inspectorItem: Pomodoro_item,
    label: String,
    checks: State<List<Pomodoro_check>>,
) {
    // New checks go after the highest existing order index, or at 0 when there are none.
    val next = (checks.value.maxByOrNull { it.order_index }?.order_index ?: -1L) + 1L
    repos.pomodoroChecks.create(inspectorItem.id, label, orderIndex = next)
}
