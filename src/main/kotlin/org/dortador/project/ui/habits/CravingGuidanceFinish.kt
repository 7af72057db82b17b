package org.dortador.project.ui.habits

/** Appelle HabitsModel.finish depuis l'étape Guidance. */
internal class CravingGuidanceFinish(private val model: HabitsModel) : () -> Unit {
    /**
     * Guidance is the only step given a finish callback.
     */
    override fun invoke() = model.finish()
}
