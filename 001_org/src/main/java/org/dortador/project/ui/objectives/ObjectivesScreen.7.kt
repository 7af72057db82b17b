package org.dortador.project.ui.objectives

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.valriza.db.Objective
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.settings.SettingsScreen

/**
 * The flag is true only while a search term is entered.
 */
@Composable private fun LazyItemScope.compactEmptyItem(model: ObjectivesModel) { val empty = model.search.isNotBlank(); val onCreate = remember(model) { { model.openEditor() } }; ObjectivesCompactEmpty(empty, onCreate) }

/**
 * Fixed rows use string keys and objective rows use their ids, so ids must be unique across the
 * list or the lazy list rejects the duplicate key. The empty row replaces the objective rows, and
 * the skills row appears only when skills exist.
 */
private fun LazyListScope.compactLayoutItems(model: ObjectivesModel, filtered: List<Objective>, searchOpen: MutableState<Boolean>, onNavigate: (Section) -> Unit, repos: TeddRepositories) { item(key = "header") { compactHeaderItem(model, searchOpen) }; item(key = "pillar") { compactPillarItem(onNavigate) }; item(key = "hero") { compactHeroItem(model) }; item(key = "years") { compactYearsItem(model) }; if (model.skills.isNotEmpty()) item(key = "skills") { compactSkillsItem(model, onNavigate) }; item(key = "categories") { compactCategoriesItem(model) }; if (filtered.isEmpty()) item(key = "empty") { compactEmptyItem(model) } else items(filtered.size, key = { index -> filtered[index].id }) { index -> compactItemContent(filtered, model, repos, onNavigate, index) } }

@Composable private fun AnimatedVisibilityScope.compactEditorContent(model: ObjectivesModel, repos: TeddRepositories) { ObjectiveEditorHost(model, repos, true) }
/**
 * The Backup action closes settings before navigating, so the sheet is not left open behind the
 * new section.
 */
@Composable private fun AnimatedVisibilityScope.compactSettingsContent(onNavigate: (Section) -> Unit, settingsOpen: MutableState<Boolean>) { val modifier = Modifier.fillMaxSize(); val onClose = remember { { settingsOpen.value = false } }; val onBackup = remember(onNavigate) { { settingsOpen.value = false; onNavigate(Section.Backup) } }; SettingsScreen(onClose = onClose, modifier = modifier, onBackup = onBackup) }
/**
 * The scrim dims content at 32% black and dismisses on tap without a ripple.
 */
@Composable private fun AnimatedVisibilityScope.scrimContent(onDismiss: () -> Unit) { val modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.32f)); val source = remember { MutableInteractionSource() }; Box(modifier.clickable(interactionSource = source, indication = null, onClick = onDismiss)) }
