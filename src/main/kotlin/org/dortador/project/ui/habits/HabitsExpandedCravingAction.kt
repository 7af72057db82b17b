/*
 * Function object that runs the held model's startCraving once per invocation and returns nothing.
 */
package org.dortador.project.ui.habits

private class HabitsExpandedCravingAction(
    private val model: HabitsModel,
) : () -> Unit {
    override fun invoke() {
        model.startCraving()
    }
}
