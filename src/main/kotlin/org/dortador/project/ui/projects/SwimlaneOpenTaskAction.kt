/*
 * Ties one task to the open callback. When invoked, it passes only that task's id.
 */
package org.dortador.project.ui.projects

import com.valriza.db.Task

private class SwimlaneOpenTaskAction(private val onOpenTask: (String) -> Unit, private val task: Task) : () -> Unit {
    override fun invoke() = onOpenTask(task.id)
}
