/*
 * Forwards each task given to this function object to model.toggleTask.
 */
package org.dortador.project.ui.objectives

import com.valriza.db.Task

internal class TaskToggleHandlerAlt(private val model: ObjectivesModel) : (Task) -> Unit {
    override fun invoke(task: Task) = model.toggleTask(task)
}
