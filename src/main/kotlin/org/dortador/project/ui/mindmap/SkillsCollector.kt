/*
 * Copies each emitted skill list onto the model's skills field, replacing the previous list.
 */
package org.dortador.project.ui.mindmap

import com.valriza.db.Skill
import kotlinx.coroutines.flow.FlowCollector

private class SkillsCollector(private val model: MindMapModel) : FlowCollector<List<Skill>> {
    override suspend fun emit(value: List<Skill>) {
        model.skills = value
    }
}
