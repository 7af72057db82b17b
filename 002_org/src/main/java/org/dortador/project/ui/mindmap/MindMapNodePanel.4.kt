package org.dortador.project.ui.mindmap

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valriza.db.Mind_map_node
import com.valriza.db.Note
import org.dortador.project.db.ParentKind
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.rememberAfterFrame

// ── Notes rattachées au nœud ────────────────────────────────────────

/** Dialogue de choix d'une note existante à rattacher au nœud (200 plus récentes au maximum). */
@Composable
private fun NotePicker(
    model: MindMapModel,
    already: Set<String>,
    onPick: (String) -> Unit,
    onClose: () -> Unit,
) {
    val q = remember { mutableStateOf("") }
    val close = rememberAfterFrame(onClose)
    // Recomputed only when the note list or the query changes. Notes owned by a mind map node are
    // excluded, matching is case-insensitive on title (a null title counts as empty) or body,
    // newest first, capped at 200.
    val candidates = remember(model.allNotes, q.value) {
        // The query is trimmed, so a blank query matches every note.
        val needle = q.value.trim()
        model.allNotes
            .filter { it.parent_kind != ParentKind.MindMapNode.raw } // jamais une note interne au canvas
            .filter {
                needle.isEmpty() || it.title.orEmpty().contains(needle, ignoreCase = true) ||
                    it.body.contains(needle, ignoreCase = true)
            }
            .sortedByDescending { it.updated_at }
            .take(200)
    }
    // Turning off the platform default width lets the content set its own width.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Notes in `already` are not removed by the filter above; the set is handed on to the
        // content unchanged.
        notePickerContent(candidates, already, onPick, close, model, q)
    }
}

/**
 * Mappe le `source` d'un nœud vers un libellé lisible. Renvoie `null` pour `group` et le
 * `source` brut pour les types non reconnus.
 */
private fun sourceLabel(kind: String): String? = when (kind) {
    "task" -> "une tâche"
    "project" -> "un projet"
    "milestone" -> "un jalon"
    "group" -> null
    "skill" -> "la compétence"
    "competence" -> "une compétence du recueil"
    "competence_criterion" -> "un critère du recueil"
    "objective" -> "un objectif"
    "parcours_step", "parcours_level" -> "une étape du parcours"
    "flashcard" -> "une carte mémoire"
    else -> kind
}


// ── Actions du panneau de nœud ──────────────────────────

private fun renameNodeText(model: MindMapModel, nodeId: String, text: MutableState<String>, newText: String) {
    // The local field state and the model both receive the same text, keeping the input and the
    // map in step.
    text.value = newText
    model.renameLive(nodeId, newText)
}

private fun openNewNote(openNoteId: MutableState<String?>, noteId: String) {
    openNoteId.value = noteId
}

private fun toggleNoteOpen(note: Note, openNoteId: MutableState<String?>) {
    // Clicking the open note closes it; clicking another switches to it, so at most one note is
    // open at a time.
    openNoteId.value = if (openNoteId.value == note.id) null else note.id
}

private fun updateNoteFromEditor(model: MindMapModel, note: Note, title: String?, body: String) {
    model.updateNote(note, title, body)
}

@Composable
private fun FlowRowScope.nodeActionButtons(
    model: MindMapModel, nodeId: String, compact: Boolean,
    node: Mind_map_node, hasChildren: Boolean,
    onRequestDelete: (String) -> Unit,
) {
    // Shortcut hints are hidden in compact mode.
    TeddButton(
        "Enfant", { model.addChild(nodeId) },
        kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm,
        icon = "plus", shortcut = if (compact) null else "Tab",
    )
    // Frère : pas de sens sur la racine. Raccourci Shift+Tab.
    if (node.parent_id != null) {
        TeddButton(
            "Frère", { model.addSibling(nodeId) },
            kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm,
            icon = "arrow-down", shortcut = if (compact) null else "⇧Tab",
        )
    }
    if (hasChildren) {
        // Plier/déplier — n'affiche pas de bouton si le nœud n'a pas d'enfants.
        TeddButton(
            if (nodeId in model.collapsed) "Déplier" else "Plier",
            { model.toggleCollapse(nodeId) },
            kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm,
            icon = if (nodeId in model.collapsed) "unfold" else "fold",
        )
    }
    // La racine ne se supprime pas ici.
    if (node.parent_id != null) {
        TeddButton(
            "Supprimer", { onRequestDelete(nodeId) },
            kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm,
            icon = "trash", shortcut = if (compact) null else "Suppr",
        )
    }
}

@Composable
private fun newNoteButton(model: MindMapModel, nodeId: String, openNoteId: MutableState<String?>) {
    // The created note is opened at once through the callback with its id.
    TeddButton(
        "Nouvelle", { model.newInlineNote(nodeId) { openNewNote(openNoteId, it) } },
        kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm, icon = "plus",
    )
}

@Composable
private fun linkButton(picking: MutableState<Boolean>) {
    TeddButton(
        "Rattacher", { picking.value = true }, kind = TeddButtonKind.Secondary,
        size = TeddButtonSize.Sm, icon = "link",
    )
}
