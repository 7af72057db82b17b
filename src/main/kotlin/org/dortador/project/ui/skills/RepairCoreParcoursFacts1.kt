package org.dortador.project.ui.skills

import com.valriza.db.Task

/** Référence de fonction vers [SkillsModel.isDone]. */
private class RepairCoreParcoursFacts1(private val model: SkillsModel) : (Task) -> Boolean {
    /**
     * Holds only the model, so each call reflects the model's current state.
     */
    override fun invoke(task: Task) = model.isDone(task)
}
