/*
 * Adapts a status-selection callback into a coroutine that moves one fixed task to the chosen
 * status.
 */
package org.dortador.project.ui.projects

import com.valriza.db.Task

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.dortador.project.db.TeddRepositories

/**
 * StatusChipRow's onSelect hook: moves the task to the selected status.
 */
internal class ProjectListViewStatusChange(
    private val scope: CoroutineScope,
    private val repos: TeddRepositories,
    private val task: Task,
) : (String) -> Unit {
    override fun invoke(newStatusId: String) {
        // invoke returns at once, and the move runs asynchronously in scope with the task's
        // current order index.
        scope.launch { moveTaskToStatus(repos, task, newStatusId) }
    }
}
