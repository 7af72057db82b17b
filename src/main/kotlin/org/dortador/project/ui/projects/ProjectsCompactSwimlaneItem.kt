/*
 * Renders one task from a fixed list as a compact card in a lazy list row, binding the shared
 * callbacks to that task.
 */
package org.dortador.project.ui.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.valriza.db.Task

class ProjectsCompactSwimlaneItem(
    private val items: List<Task>,
    private val color: Color,
    private val onOpenTask: (Task) -> Unit,
    private val onToggleTaskDone: (Task) -> Unit,
    private val onSendToPomodoro: ((Task) -> Unit)?
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val task = items[index]
        // Each per-task lambda is remembered, keyed on callback and task, so it stays the same
        // across recompositions until either changes; a null pomodoro callback passes null.
        ProjectsCompactTaskCard(
            task = task,
            color = color,
            onOpenTask = remember(onOpenTask, task) { { onOpenTask(task) } },
            onToggleDone = remember(onToggleTaskDone, task) { { onToggleTaskDone(task) } },
            onSendToPomodoro = onSendToPomodoro?.let { send -> remember(send, task) { { send(task) } } }
        )
    }
}
