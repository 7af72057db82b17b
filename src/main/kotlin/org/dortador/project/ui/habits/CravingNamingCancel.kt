package org.dortador.project.ui.habits

/** Appelle HabitsModel.cancel depuis l'étape Naming. */
internal class CravingNamingCancel(private val model: HabitsModel) : () -> Unit {
    /**
     * Behaves the same as CravingDescribingCancel.
     */
    override fun invoke() = model.cancel()
}
