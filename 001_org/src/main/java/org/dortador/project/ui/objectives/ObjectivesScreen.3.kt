package org.dortador.project.ui.objectives

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.flow.flowOf
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.nav.Section

/**
 * The Objectives feature: picks the compact or expanded layout for the current window class.
 * All state lives in [ObjectivesModel].
 */
@Composable
fun ObjectivesScreen(
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Created once per composition with no keys, so a later change to repos or onNavigate does not
    // rebuild the model.
    val model = remember { ObjectivesModel(repos, onNavigate) }

    AdaptiveShell(modifier = modifier) { wc ->
        if (wc == WindowClass.Compact) {
            ObjectivesCompactLayout(model, repos, onNavigate)
        } else {
            // Any non-compact class uses this layout, but only WindowClass.Expanded shows the
            // sidebar.
            ObjectivesExpandedLayout(model, repos, onNavigate, showSidebar = wc == WindowClass.Expanded)
        }
    }
}

/**
 * Add/edit editor bound to the model's [ObjectiveEditorState]. Delete closes the editor and routes
 * through the model's id-based confirm dialog.
 */
@Composable
private fun ObjectiveEditorHost(
    model: ObjectivesModel,
    repos: TeddRepositories,
    fullScreen: Boolean,
) {
    // In add mode there is no Edit state, so target stays null and the milestone list falls back
    // to an empty flow.
    val state = model.editorState as? ObjectiveEditorState.Edit
    val target = state?.let { model.objective(it.id) }
    val milestones by (target?.let { repos.milestones.observeByObjective(it.id) } ?: flowOf(emptyList()))
        .collectAsState(initial = emptyList())
    // onDelete reads the id before closeEditor runs, so the confirm dialog still gets it after the
    // editor state changes.
    ObjectiveEditor(
        initial = target,
        milestones = milestones,
        categories = model.categories,
        skills = model.skills,
        onClose = { model.closeEditor() },
        onSave = { draft ->
            model.saveObjective(
                editing = target,
                name = draft.name,
                categoryId = draft.categoryId,
                skillId = draft.skillId,
                description = draft.description,
                repeatWeekly = draft.repeatWeekly,
                repeatUntilMet = draft.repeatUntilMet,
                parkedUntil = draft.parkedUntil,
                linkWeekId = draft.linkSourceWeekId,
                savedMilestones = milestones,
            )
        },
        onDelete = {
            val id = (model.editorState as? ObjectiveEditorState.Edit)?.id
            model.closeEditor()
            if (id != null) model.confirmDeleteId = id
        },
        modifier = if (fullScreen) Modifier.fillMaxSize() else Modifier,
    )
}

/**
 * The model-driven dialogs (editor itself is rendered separately): the category manager and the
 * delete confirmation.
 */
@Composable
private fun ObjectivesDialogs(model: ObjectivesModel, repos: TeddRepositories) {
    if (model.categoryManagerOpen) {
        CategoryManagerDialog(
            categories = model.categories,
            repo = repos.categories,
            onClose = { model.categoryManagerOpen = false },
        )
    }

    model.confirmDeleteId?.let { pendingId ->
        val target = model.objective(pendingId)
        // The pending objective no longer resolves, so the id is cleared and no dialog is shown
        // for it.
        if (target == null) {
            model.confirmDeleteId = null
        } else {
            ConfirmDeleteDialog(
                target,
                onDismiss = { model.confirmDeleteId = null },
                onConfirm = { model.deleteObjective(target) },
            )
        }
    }
}

@Composable
private fun Scrim(visible: Boolean, onDismiss: () -> Unit) {
    // The fade takes 180 ms both in and out.
    AnimatedVisibility(visible = visible, enter = fadeIn(tween(180)), exit = fadeOut(tween(180))) {
        // Keyed on Unit, so the tap handler keeps the onDismiss it captured when it first ran.
        Box(
            Modifier.fillMaxSize()
                .background(TeddColors.Ink.copy(alpha = 0.5f))
                .pointerInput(Unit) { detectTapGestures { onDismiss() } },
        )
    }
}
