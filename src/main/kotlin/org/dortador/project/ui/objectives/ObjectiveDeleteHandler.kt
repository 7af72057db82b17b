/*
 * No-argument callback that writes the captured objective's id into the model's confirmDeleteId.
 */
package org.dortador.project.ui.objectives

import com.valriza.db.Objective

internal class ObjectiveDeleteHandler(
    private val model: ObjectivesModel,
    private val objective: Objective,
) : () -> Unit {
    override fun invoke() { model.confirmDeleteId = objective.id }
}
