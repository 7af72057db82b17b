/*
 * Click handler: each call launches addPomodoroToTask in the given scope, so the click returns
 * before the repository writes run.
 */
package org.dortador.project.ui.projects

import com.valriza.db.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.db.TeddRepositories

internal class AddPomodoroToTaskClick(
    private val scope: CoroutineScope,
    private val repos: TeddRepositories,
    private val task: Task,
) : () -> Unit {
    override fun invoke() {
        scope.launch { addPomodoroToTask(repos, task) }
    }
}
