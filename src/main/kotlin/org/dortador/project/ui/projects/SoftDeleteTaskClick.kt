/*
 * Click handler: each call launches softDeleteTask for its task in the given scope, and returns
 * right away.
 */
package org.dortador.project.ui.projects

import com.valriza.db.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.db.TeddRepositories

internal class SoftDeleteTaskClick(
    private val scope: CoroutineScope,
    private val repos: TeddRepositories,
    private val task: Task,
) : () -> Unit {
    override fun invoke() {
        scope.launch { softDeleteTask(repos, task) }
    }
}
