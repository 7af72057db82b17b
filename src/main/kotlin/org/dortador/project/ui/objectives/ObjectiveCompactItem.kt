/*
 * Renders one row of the compact objectives list. It reads the objective at an index and gets its
 * category, expanded flag and linked skill from the model. These values go with remembered
 * callbacks to ObjectivesCompactRow. Edits, deletes and task actions go through the model; opening
 * a skill goes through NavIntent and the onNavigate callback.
 */
package org.dortador.project.ui.objectives

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valriza.db.Objective
import com.valriza.db.Task
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.nav.NavIntent
import org.dortador.project.ui.nav.Section

/** Row content for one objective in the compact objectives list. */
class ObjectiveCompactItem(
    private val items: List<Objective>,
    private val model: ObjectivesModel,
    private val repos: TeddRepositories,
    private val onNavigate: (Section) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val obj = items[index]
        val category = model.categoryOf(obj)
        val expanded = model.expanded.contains(obj.id)
        // Keyed on model and obj so each lambda captures the current objective; a different
        // objective at the same index gets fresh callbacks.
        val onToggleExpand = remember(model, obj) { { model.toggleExpand(obj.id) } }
        val onEdit = remember(model, obj) { { model.openEditor(obj.id) } }
        val onDelete = remember(model, obj) { { model.confirmDeleteId = obj.id } }
        // The task callbacks take the task as an argument, so they are keyed on the model alone.
        val onToggleTask = remember(model) { { task: Task -> model.toggleTask(task) } }
        val onSendToPomodoro = remember(model) { { task: Task -> model.sendTaskToPomodoro(task) } }
        // Null when no loaded skill matches the objective's skill_id.
        val skill = model.skills.firstOrNull { it.id == obj.skill_id }
        // Opening a skill selects it for the skills screen, then navigates there.
        val onOpenSkill = remember(onNavigate) {
            { skillId: String ->
                NavIntent.openSkill(skillId)
                onNavigate(Section.Skills)
            }
        }
        ObjectivesCompactRow(
            obj,
            category,
            expanded,
            repos,
            onToggleExpand,
            onEdit,
            onDelete,
            onToggleTask,
            onSendToPomodoro,
            skill,
            onOpenSkill,
        )
    }
}
