/*
 * Callback object that asks the model to open the editor for one objective.
 */
package org.dortador.project.ui.objectives

import com.valriza.db.Objective

internal class ExpandedOpenEditorAction(
    private val model: ObjectivesModel,
    private val obj: Objective,
) : () -> Unit {
    override fun invoke() {
        model.openEditor(obj.id)
    }
}
