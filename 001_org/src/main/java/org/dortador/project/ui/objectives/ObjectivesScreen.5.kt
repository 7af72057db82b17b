package org.dortador.project.ui.objectives

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.nav.NavIntent
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.settings.SettingsScreen

// This file holds one section of the objectives screen's top-level code. It contains the
// detail and settings panes shown beside the expanded layout, and the handlers for search,
// year, tab and skill selection used by the compact layout.
//
// Used here, declared in other parts:
//   private fun onDetailTaskClicked(model: ObjectivesModel, task: Task)
//   private fun onDetailTaskToggled(model: ObjectivesModel, task: Task)
//   private fun onDetailSkillOpened(model: ObjectivesModel, onNavigate: (Section) -> Unit, skillId: String)
//   private fun onDetailLinkClicked(model: ObjectivesModel, onNavigate: (Section) -> Unit, linkId: String)
//   private fun onSettingsNavigate(onNavigate: (Section) -> Unit, settingsOpen: MutableState<Boolean>)
//   private fun isSearchOpen(searchOpen: MutableState<Boolean>): Boolean
//   private fun setSearchOpen(searchOpen: MutableState<Boolean>, open: Boolean)

// Detail pane for the objective selected in the expanded layout; shows nothing when no
// objective is selected.
@Composable
internal fun AnimatedVisibilityScope.ObjectivesDetailPane(
    model: ObjectivesModel,
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit,
) {
    // Nothing is drawn when no objective is selected or the selected id no longer resolves to an
    // objective.
    val objective = model.objective(model.detailObjectiveId) ?: return
    // Edit and delete read the id before clearing it, because clearing detailObjectiveId closes
    // this pane and the id would be lost. Edit then opens the editor; delete only sets
    // confirmDeleteId, so removal waits for confirmation.
    ObjectiveDetailPanel(
        objective = objective,
        category = model.categoryOf(objective),
        repos = repos,
        onBack = { model.detailObjectiveId = null },
        onEdit = {
            val id = model.detailObjectiveId
            model.detailObjectiveId = null
            id?.let { model.openEditor(it) }
        },
        onDelete = {
            val id = model.detailObjectiveId
            model.detailObjectiveId = null
            id?.let { model.confirmDeleteId = it }
        },
        onOpenTask = { task -> onDetailTaskClicked(model, task) },
        onToggleTask = { task -> onDetailTaskToggled(model, task) },
        relatedSkill = model.skills.firstOrNull { it.id == objective.skill_id },
        onOpenSkill = { skillId -> onDetailSkillOpened(model, onNavigate, skillId) },
        onOpenLink = { linkId -> onDetailLinkClicked(model, onNavigate, linkId) },
    )
}

// Settings shown as a pane of the expanded layout.
@Composable
internal fun AnimatedVisibilityScope.ObjectivesSettingsPane(
    onNavigate: (Section) -> Unit,
    settingsOpen: MutableState<Boolean>,
) {
    SettingsScreen(
        onBack = { setSettingsOpen(settingsOpen, false) },
        onOpenHelp = { onSettingsNavigate(onNavigate, settingsOpen) },
    )
}

private fun isSettingsOpen(settingsOpen: MutableState<Boolean>): Boolean = settingsOpen.value

private fun setSettingsOpen(settingsOpen: MutableState<Boolean>, open: Boolean) { settingsOpen.value = open }

private fun toggleSearch(model: ObjectivesModel, searchOpen: MutableState<Boolean>) {
    searchOpen.value = !searchOpen.value
    // Closing search also empties the query, so a search typed earlier is not still applied to the
    // list after the field is hidden.
    if (!searchOpen.value) model.search = ""
}

private fun setSearchText(model: ObjectivesModel, text: String) { model.search = text }

/**
 * A null year clears the year selection.
 */
private fun setSelectedYear(model: ObjectivesModel, year: Long?) { model.selectedYear = year }

private fun setSelectedTab(model: ObjectivesModel, tab: ObjectiveTab) { model.selectedTab = tab }

/**
 * Gives 0 when no objective has this skill_id.
 */
private fun countObjectivesForSkill(model: ObjectivesModel, skillId: String): Int =
    model.objectives.count { it.skill_id == skillId }

/**
 * A null id clears the skill selection.
 */
private fun selectSkill(model: ObjectivesModel, skillId: String?) {
    model.selectedSkill = skillId
}

private fun openSkill(onNavigate: (Section) -> Unit, skillId: String) {
    // The skill id is handed to NavIntent before the section changes.
    NavIntent.openSkill(skillId)
    onNavigate(Section.Skills)
}
