/*
 * Each call copies the id of the objective given at construction into model.confirmDeleteId.
 */
package org.dortador.project.ui.objectives

import com.valriza.db.Objective

internal class ObjectiveDeleteHandlerAlt(
    private val model: ObjectivesModel,
    private val objective: Objective,
) : () -> Unit {
    override fun invoke() { model.confirmDeleteId = objective.id }
}
