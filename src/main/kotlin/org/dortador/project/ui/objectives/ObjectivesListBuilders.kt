/*
 * Renders a filtered list of objectives into lazy list or grid scopes as cards, tiles or table
 * rows. Each item reads its task counts, category label and skill labels from ObjectivesModel by
 * objective id at composition time. Open actions go back to the model, while edit and delete go
 * straight to the objectives repository. Every variant keys its items by objective id.
 */
package org.dortador.project.ui.objectives

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.valriza.db.Objective
import com.valriza.db.Task
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.nav.NavIntent
import org.dortador.project.ui.nav.Section

// List, grid and table helpers bound to the ObjectiveCard/ObjectiveTile/ObjectiveTableRow variant.
private fun selectSkill(model: ObjectivesModel, skillId: String?) { model.selectedSkill = skillId }
/**
 * Sets the skill through NavIntent and then switches to the Skills section, so a skill tap on a
 * card does both.
 */
private fun openSkill(navigate: (Section) -> Unit, skillId: String) {
    NavIntent.openSkill(skillId)
    navigate(Section.Skills)
}
/**
 * Keying by id ties each item's Compose state to its objective when filtering or reordering
 * changes positions; lazy keys must be unique, so duplicate ids in the filtered list would throw.
 */
private fun objectivesStableKey(objective: Objective): Any = objective.id
private fun LazyListScope.objectivesList(
    filtered: List<Objective>,
    model: ObjectivesModel,
    repos: TeddRepositories,
    navigate: (Section) -> Unit,
) {
    // Counts, labels and the stats flag are looked up per item from the model, so each card shows
    // what the model holds for that id when it composes.
    items(filtered, key = ::objectivesStableKey) { obj ->
        ObjectiveCard(
            objective = obj,
            taskCount = model.taskCountFor(obj.id),
            doneCount = model.doneTasksFor(obj.id),
            category = model.catLabel(obj.category_id),
            skills = model.skillLabelsFor(obj.id),
            showStats = model.showStats,
            onEdit = { repos.objectives.save(obj.toInput()) },
            onDelete = { repos.objectives.delete(obj.id) },
            onOpen = { model.openObjective(obj) },
            onOpenSkill = { skillId -> openSkill(navigate, skillId) },
        )
    }
}
private fun objectivesGridStableKey(objective: Objective): Any = objective.id
private fun LazyGridScope.objectivesGrid(filtered: List<Objective>, model: ObjectivesModel) {
    // The clip comes before clickable, so the click ripple stays inside the 12dp rounded corners
    // of the tile.
    items(items = filtered, key = ::objectivesGridStableKey) { obj ->
        Box(
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable { model.openObjective(obj) },
        ) {
            // The tile gets no callbacks; opening is handled only by the surrounding Box.
            ObjectiveTile(
                objective = obj,
                category = model.catLabel(obj.category_id),
                doneCount = model.doneTasksFor(obj.id),
                flatTaskCount = model.taskCountFor(obj.id),
            )
        }
    }
}
private fun objectiveTableStableKey(objective: Objective): Any = objective.id
private fun LazyGridScope.objectiveTable(filtered: List<Objective>, model: ObjectivesModel, repos: TeddRepositories) {
    // The row shows the model's shared showStats value, and its toggle goes to the model rather
    // than keeping per-row state.
    items(items = filtered, key = ::objectiveTableStableKey) { obj ->
        ObjectiveTableRow(
            objective = obj,
            taskCount = model.taskCountFor(obj.id),
            doneCount = model.doneTasksFor(obj.id),
            category = model.catLabel(obj.category_id),
            labels = model.skillLabelsFor(obj.id),
            showStats = model.showStats,
            onToggleStats = { model.toggleStats() },
            onOpen = { model.openObjective(obj) },
            onEdit = { repos.objectives.save(obj.toInput()) },
            onDelete = { repos.objectives.delete(obj.id) },
        )
    }
}
