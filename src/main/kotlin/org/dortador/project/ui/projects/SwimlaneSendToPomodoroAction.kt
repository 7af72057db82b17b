/*
 * Zero-argument action that hands the task it holds to the given function each time it runs.
 */
package org.dortador.project.ui.projects

import com.valriza.db.Task

private class SwimlaneSendToPomodoroAction(private val fn: (Task) -> Unit, private val task: Task) : () -> Unit {
    override fun invoke() {
        fn(task)
    }
}
