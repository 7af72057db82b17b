/*
 * Renders one row of the lazy objectives list. It looks up the objective at the given index, reads
 * its category, expanded flag and linked skill from the model, and passes them to
 * ObjectivesCompactRow with remembered handler objects, so recomposition reuses the handlers until
 * their keys change.
 */
package org.dortador.project.ui.objectives

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valriza.db.Objective
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.nav.Section

// Item content for one objective row in the expanded objectives list.
internal class ObjectiveListItem(
    private val items: List<Objective>,
    private val model: ObjectivesModel,
    private val repos: TeddRepositories,
    private val onNavigate: (Section) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val o = items[index]
        val objective: Objective = o
        val category = model.categoryOf(objective)
        val expanded = model.expanded.contains(objective.id)
        // Keyed on model and objective, so a slot that now shows a different objective gets a
        // fresh handler.
        val onToggleMastered = remember(model, objective) {
            ExpandedToggleExpandAction(model, objective)
        }
        val onToggleBlocker = remember(model, objective) {
            ExpandedOpenEditorAction(model, objective)
        }
        val onDragEnd = remember(model, objective) {
            ExpandedConfirmDeleteAction(model, objective)
        }
        // These handlers hold no objective, so only a new model recreates them.
        val onMenu = remember(model) {
            TaskToggleHandler(model)
        }
        val onToggle = remember(model) {
            TaskPomodoroHandler(model)
        }
        // Null when no skill's id equals skill_id; the list is searched for every row.
        val skill = model.skills.firstOrNull { it.id == objective.skill_id }
        val onTapLinked = remember(onNavigate) {
            SkillNavHandler(onNavigate)
        }
        ObjectivesCompactRow(
            objective,
            category,
            expanded,
            repos,
            onToggleMastered,
            onToggleBlocker,
            onDragEnd,
            onMenu,
            onToggle,
            skill,
            onTapLinked,
        )
    }
}
