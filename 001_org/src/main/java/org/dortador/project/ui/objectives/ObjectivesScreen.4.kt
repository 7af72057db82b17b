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

// Click, count and list-item helpers used by the expanded objectives layout.
private fun selectCategory(model: ObjectivesModel, categoryId: String) {
    model.selectedCat = categoryId
}
private fun categoryCount(model: ObjectivesModel, categoryId: String): Int =
    model.objectives.count { it.category_id == categoryId }
private fun updateSearch(model: ObjectivesModel, value: String) { model.search = value }
private fun updateViewMode(model: ObjectivesModel, mode: ViewMode) { model.viewMode = mode }
private fun updateSortMode(model: ObjectivesModel, mode: SortMode) { model.sortMode = mode }
private fun skillCount(model: ObjectivesModel, skillId: String): Int =
    model.objectives.count { it.skill_id == skillId }
private fun selectSkill(model: ObjectivesModel, skillId: String?) { model.selectedSkill = skillId }
private fun openSkill(navigate: (Section) -> Unit, skillId: String) {
    NavIntent.openSkill(skillId)
    navigate(Section.Skills)
}
private fun selectCategoryFromGroup(model: ObjectivesModel, categoryId: String) { model.selectedCat = categoryId }
private fun selectYear(model: ObjectivesModel, year: Long?) { model.selectedYear = year }
private fun selectTab(model: ObjectivesModel, tab: ObjectiveTab) { model.selectedTab = tab }
private fun objectivesStableKey(objective: Objective): Any = objective.id
private fun LazyListScope.objectivesList(
    filtered: List<Objective>,
    model: ObjectivesModel,
    repos: TeddRepositories,
    navigate: (Section) -> Unit,
) {
    // Keyed by objective id so each row keeps its state when the list is filtered or resorted. Ids
    // must be unique in the list, since lazy lists reject duplicate keys.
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
private fun objectivesStableKey2(objective: Objective): Any = objective.id
private fun LazyGridScope.objectivesGrid(filtered: List<Objective>, model: ObjectivesModel) {
    // Same id key as the list view. The clip sits before clickable so the click ripple stays
    // inside the rounded corners.
    items(items = filtered, key = ::objectivesStableKey2) { obj ->
        Box(
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable { model.openObjective(obj) },
        ) {
            ObjectiveTile(
                objective = obj,
                category = model.catLabel(obj.category_id),
                doneCount = model.doneTasksFor(obj.id),
                flatTaskCount = model.taskCountFor(obj.id),
            )
        }
    }
}
private fun objectivesStableKey3(objective: Objective): Any = objective.id
private fun LazyGridScope.objectiveTable(filtered: List<Objective>, model: ObjectivesModel, repos: TeddRepositories) {
    // Same id key as the list view, so ids must be unique here too.
    items(items = filtered, key = ::objectivesStableKey3) { obj ->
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

// Slide offsets for the side panes: each pane slides by its own full size.
private fun editorEnterOffset(offset: Int): Int = offset
private fun editorExitOffset(offset: Int): Int = offset
private fun detailEnterOffset(offset: Int): Int = offset
private fun detailExitOffset(offset: Int): Int = offset

private fun toggleTask(model: ObjectivesModel, task: Task) { model.toggleTask(task) }
private fun sendTaskToPomodoro(model: ObjectivesModel, task: Task) { model.sendTaskToPomodoro(task) }
private fun openSkillFromDetail(model: ObjectivesModel, navigate: (Section) -> Unit, skillId: String) {
    // The detail pane is closed before leaving this section. The skill id is then handed to
    // NavIntent before the section switch, so it is set by the time Skills is shown.
    model.detailObjectiveId = null
    NavIntent.openSkill(skillId)
    navigate(Section.Skills)
}
private fun openMindMapFromDetail(model: ObjectivesModel, navigate: (Section) -> Unit, mindMapId: String) {
    // Same order as opening a skill: close the detail, record the mind map id, then switch
    // sections.
    model.detailObjectiveId = null
    NavIntent.openMindMap(mindMapId)
    navigate(Section.MindMaps)
}

private fun settingsEnterOffset(offset: Int): Int = offset
private fun settingsExitOffset(offset: Int): Int = offset

private fun openBackupFromSettings(navigate: (Section) -> Unit, settingsOpen: MutableState<Boolean>) {
    // The settings pane is closed before navigating, so it is already shut if this section is
    // shown again.
    settingsOpen.value = false
    navigate(Section.Backup)
}

@Composable
private fun AnimatedVisibilityScope.editorPane(model: ObjectivesModel, repos: TeddRepositories) {
    // Hosted as a side pane here, so the editor is not shown full screen.
    ObjectiveEditorHost(model, repos, fullScreen = false)
}
