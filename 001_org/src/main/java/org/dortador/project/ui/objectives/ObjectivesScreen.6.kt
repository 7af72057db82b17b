package org.dortador.project.ui.objectives

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.nav.PillarTabs
import org.dortador.project.ui.nav.Section

/**
 * Plain assignment, so choosing the already selected category keeps it selected rather than
 * clearing it.
 */
private fun compactCategorySelected(model: ObjectivesModel, cat: String) { model.selectedCat = cat }

/* Item content of the compact layout's lazy list. */

@Composable
private fun LazyItemScope.compactSearchItem(model: ObjectivesModel, searchOpen: MutableState<Boolean>) =
    ObjectivesCompactHeader(
        isCompactSearchOpen(searchOpen),
        model.search,
        { compactSearchToggle(model, searchOpen) },
        { compactSearchChanged(model, it) },
    )

@Composable
private fun LazyItemScope.compactTabsItem(onNavigate: (String) -> Unit) =
    PillarTabs(Section.Objectives, onNavigate, true)

/**
 * Hero figures cover every objective; the year row gets the per-year counts and objectivesForYear
 * size instead.
 */
@Composable
private fun LazyItemScope.compactHeroItem(model: ObjectivesModel) =
    ObjectivesCompactHero(model.avgProgress, model.objectives.size, model.activeCount, model.doneCount)

@Composable
private fun LazyItemScope.compactYearItem(model: ObjectivesModel) =
    YearAndTabsRow(
        model.years, model.selectedYear, { compactYearSelected(model, it) },
        model.selectedTab, { compactTabSelected(model, it) },
        model.activeCountForYear, model.doneCountForYear, model.objectivesForYear.size,
    )

@Composable
private fun LazyItemScope.compactSkillItem(model: ObjectivesModel, onNavigate: (String) -> Unit) =
    ObjectivesSkillChips(
        model.skills, model.selectedSkill, { compactSkillIdOf(model, it) }, { compactSkillSelected(model, it) },
        Modifier.padding(horizontal = 16.dp),
        { compactSkillOpened(onNavigate, it) },
    )

/**
 * The count passed here is the size of the whole objectives list, not objectivesForYear, so it
 * does not change with the selected year.
 */
@Composable
private fun LazyItemScope.compactCategoryItem(model: ObjectivesModel) =
    ObjectivesCategoryChips(
        model.categories, model.selectedCat, model.objectives.size,
        { compactCategorySelected(model, it) },
        { model.categoryManagerOpen = true },
    )
