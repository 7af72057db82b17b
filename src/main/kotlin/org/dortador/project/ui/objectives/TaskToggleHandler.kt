/*
 * Task callback that passes every received task to the model's toggleTask.
 */
package org.dortador.project.ui.objectives

import com.valriza.db.Task

internal class TaskToggleHandler(private val model: ObjectivesModel) : (Task) -> Unit {
    override fun invoke(task: Task) = model.toggleTask(task)
}
