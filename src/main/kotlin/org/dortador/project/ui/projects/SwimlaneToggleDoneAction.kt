/*
 * Zero-argument action that passes the task it holds to the toggle-done callback each time it
 * runs.
 */
package org.dortador.project.ui.projects

import com.valriza.db.Task

private class SwimlaneToggleDoneAction(private val onToggleTaskDone: (Task) -> Unit, private val task: Task) : () -> Unit {
    override fun invoke() {
        onToggleTaskDone(task)
    }
}
