package org.dortador.project.ui.habits

/** Appelle HabitsModel.cancel depuis l'étape Describing. */
internal class CravingDescribingCancel(private val model: HabitsModel) : () -> Unit {
    /**
     * Behaves the same as CravingNamingCancel; only the step that holds it differs.
     */
    override fun invoke() = model.cancel()
}
