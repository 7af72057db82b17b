package org.dortador.project.ui.focus

import androidx.compose.runtime.State
import com.valriza.db.Pomodoro_check
import com.valriza.db.Pomodoro_item
import org.dortador.project.db.TeddRepositories

/**
 * Gaps in order indexes are never filled: with indexes 0, 3 the new check gets 4, and an empty
 * list gives 0.
 */
internal suspend fun appendRightPanelCheck(
    repos: TeddRepositories,
    selected: Pomodoro_item,
    label: String,
    checks: State<List<Pomodoro_check>>,
) {
    // New checks go after the highest existing order index, or at 0 when there are none.
    val next = (checks.value.maxByOrNull { it.order_index }?.order_index ?: -1L) + 1L
    repos.pomodoroChecks.create(selected.id, label, orderIndex = next)
}
