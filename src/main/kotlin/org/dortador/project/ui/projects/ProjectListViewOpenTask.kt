package org.dortador.project.ui.projects

import com.valriza.db.Task

/**
 * Opens the task detail panel for [task].
 */
internal class ProjectListViewOpenTask(
    private val onOpenTask: (String) -> Unit,
    private val task: Task,
) : () -> Unit {
    /**
     * Only the id of the task captured at construction is passed on.
     */
    override fun invoke() = onOpenTask(task.id)
}
