/*
 * Draws one task card of a lazy list, chosen by index. Each callback is wrapped in a remembered
 * zero-argument lambda tied to that task.
 */
package org.dortador.project.ui.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.valriza.db.Task

private class ProjectsCompactListViewItem(private val items: List<Task>, private val color: Color, private val onOpenTask: (String) -> Unit, private val onToggleDone: (Task) -> Unit, private val onSendToPomodoro: (Task) -> Unit) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items.
        val task = items[index]
        // Keyed on the callback and the task, so the lambda is rebuilt only when either one
        // changes.
        val openAction = remember(onOpenTask, task) { { onOpenTask(task.id) } }
        val toggleAction = remember(onToggleDone, task) { { onToggleDone(task) } }
        val sendAction = remember(onSendToPomodoro, task) { { onSendToPomodoro(task) } }
        ProjectsCompactTaskCard(task, color, openAction, toggleAction, sendAction)
    }
}
