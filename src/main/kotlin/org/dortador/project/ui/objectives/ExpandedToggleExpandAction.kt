/*
 * Callback object that flips one objective's expanded state through the model when invoked.
 */
package org.dortador.project.ui.objectives

import com.valriza.db.Objective

internal class ExpandedToggleExpandAction(
    private val model: ObjectivesModel,
    private val obj: Objective,
) : () -> Unit {
    override fun invoke() {
        model.toggleExpand(obj.id)
    }
}
