package org.dortador.project.ui.mindmap

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.dortador.project.db.repo.MindMapRepository
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.nav.NavIntent
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.rememberAfterFrame

@androidx.compose.runtime.Composable
private fun ActionChip(icon: String, label: String, onClick: () -> Unit) {
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .widthIn(min = 56.dp)
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = TeddSpace.s1, vertical = TeddSpace.s1),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TeddIcon(icon, size = 20.dp, tint = TeddTokens.ink)
        Text(label, color = TeddTokens.inkMuted, style = TeddType.caption)
    }
}

@androidx.compose.runtime.Composable
private fun CreateMapDialog(model: MindMapModel, onClose: () -> Unit) {
    val title = remember { mutableStateOf("") }
    val close = rememberAfterFrame(onClose)
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    }
}

@androidx.compose.runtime.Composable
private fun ConfirmDeleteDialog(weight: Int, onConfirm: () -> Unit, onClose: () -> Unit) {
    // Confirm, cancel and dismiss all go through the rememberAfterFrame wrappers, never the raw
    // callbacks.
    val confirm = rememberAfterFrame(onConfirm)
    val close = rememberAfterFrame(onClose)
    // usePlatformDefaultWidth = false drops the platform's default dialog width, so the content
    // sets its own width.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        SdDialogSurface {
            CardHeader("Supprimer la branche", Icons.Outlined.Close, close)
            Text(
                "Ce sous-arbre contient $weight nœud(s). Cliquer Supprimer l'enlève. le drapeau de la " +
                    "branche est effacé des cartes, skill, projets, " +
                    "objectifs et jalons auxquels elle était liée.",
                color = TeddTokens.inkMuted, style = TeddType.body,
            )
            DialogActions {
                SdButton("Annuler", onClick = close, variant = SdButtonVariant.Secondary)
                SdButton("Supprimer", variant = SdButtonVariant.Danger, icon = "trash", onClick = confirm)
            }
        }
    }
}

private fun ignoreNavigation(it: Section) { } // no-op

// "objective" and "milestone" open the objective, "project" the project; any other kind opens the map's skill.
private fun openLinkedElement(
    onNavigate: (Section) -> Unit,
    model: MindMapModel,
    kind: String,
    id: String,
) {
    when (kind) {
        "project" -> { NavIntent.openProject(id); onNavigate(Section.Projects) }
        "objective", "milestone" -> { NavIntent.openObjective(id); onNavigate(Section.Objectives) }
        else -> { model.map?.skill_id?.let { NavIntent.openSkill(it) }; onNavigate(Section.Skills) }
    }
}

private fun showBranchDeleted(snackbar: TeddSnackbarState, it: MindMapRepository.Deletion) {
    snackbar.show("Branche supprimée")
}

// Branches with descendants ask for confirmation first; leaves are deleted at once.
private fun requestBranchDelete(
    model: MindMapModel,
    pendingDelete: MutableState<String?>,
    snackbar: TeddSnackbarState,
    id: String,
) {
    // A positive weight only records the id in pendingDelete; the node stays until the confirm
    // dialog acts on it. A weight of zero deletes at once, and the snackbar shows when the
    // deletion callback runs.
    if (model.deletionWeight(id) > 0) pendingDelete.value = id
    else model.deleteNode(id) { showBranchDeleted(snackbar, it) }
}

private fun openNodeNotes(model: MindMapModel, it: String) {
    // The selection is set before notes open, so notes open with this node selected.
    model.select(it)
    model.setNotesOpen(true)
}

@androidx.compose.runtime.Composable
private fun NodePanelContent(
    model: MindMapModel,
    selected: String,
    openSource: (String, String) -> Unit,
    requestDelete: (String) -> Unit,
) {
    // Keyed on model, so the same lambda is kept across recompositions. Dismissing clears the
    // selection and also closes notes.
    val onDismiss: () -> Unit = remember(model) {
        { model.select(null); model.setNotesOpen(false) }
    }
    MindMapNodePanel(model, selected, singlePane = false, openSource, requestDelete, onDismiss, Modifier.fillMaxSize().background(TeddTokens.surface))
}
