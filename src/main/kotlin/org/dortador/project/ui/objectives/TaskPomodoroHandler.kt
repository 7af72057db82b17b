/*
 * Task callback that forwards each task it receives to the model's sendTaskToPomodoro.
 */
package org.dortador.project.ui.objectives

import com.valriza.db.Task

internal class TaskPomodoroHandler(private val model: ObjectivesModel) : (Task) -> Unit {
    override fun invoke(task: Task) = model.sendTaskToPomodoro(task)
}
