/*
 * Stores this objective's id in the model's confirmDeleteId when the callback runs.
 */
package org.dortador.project.ui.objectives

import com.valriza.db.Objective

internal class ExpandedConfirmDeleteAction(
    private val model: ObjectivesModel,
    private val obj: Objective,
) : () -> Unit {
    override fun invoke() {
        model.confirmDeleteId = obj.id
    }
}
