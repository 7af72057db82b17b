package org.dortador.project.ui.mindmap

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/** Retour utilisateur : nombre d'éléments ajoutés. */
private fun showAddedSnackbar(snackbar: TeddSnackbarState, added: Int) {
    // Plural endings are added only when more than one element was added, so 1 reads "1 élément
    // ajouté" and 3 reads "3 éléments ajoutés". Zero gets its own message instead of a count.
    snackbar.show(
        if (added == 0) "Rien de nouveau dans la compétence"
        else "$added élément${if (added > 1) "s" else ""} ajouté${if (added > 1) "s" else ""}",
    )
}

// — Extraction des lambdas du panneau de recherche. —

private fun updateSearch(model: MindMapModel, text: String) { model.search = text }

/** Compteur des résultats, affiché seulement pendant une recherche. */
@Composable
private fun SearchCount(model: MindMapModel) {
    val count = model.matches.size
    // A whitespace-only search hides the counter, even though matches may still be non-empty.
    if (model.search.isNotBlank()) {
        Text(
            if (count == 0) "0" else "$count",
            style = TeddType.caption,
            color = TeddTokens.inkMuted,
        )
    }
}

// — Lambdas du panneau de nœud. Sélection + notes, et suppression. —

private fun selectAndOpenNotes(model: MindMapModel, id: String) {
    model.select(id); model.notesOpen = true
}

/** Panneau compact du nœud sélectionné. La suppression ferme d'abord les notes. */
@Composable
private fun CompactNodePanel(
    selectedId: String?,
    model: MindMapModel,
    openSource: (String, String?) -> Unit,
    requestDelete: (String) -> Unit,
) {
    // Without a selection the panel is not shown at all.
    if (selectedId != null) {
        // Keyed on model and requestDelete so the panel gets the same lambda across
        // recompositions. Notes are closed before the delete request is passed on.
        val onDelete = remember(model, requestDelete) {
            { id: String -> model.notesOpen = false; requestDelete(id) }
        }
        val onClose = remember(model) { { model.closeNotes() } }
        MindMapNodePanel(
            model, selectedId, showNotesToggle = true,
            onOpenSource = openSource, onRequestDelete = onDelete,
            onClose = onClose, modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp),
        )
    }
}

// — Lambdas du dialogue de création de carte. —

private fun onTitleChanged(title: MutableState<String>, text: String) { title.value = text }

/** Création depuis un modèle : sans titre saisi, le nom du modèle sert de titre. */
private fun createFromTemplateTitle(
    model: MindMapModel,
    branches: List<String>,
    close: () -> Unit,
    title: MutableState<String>,
    t: String,
) {
    // A title of only whitespace counts as blank, so the template name t is used instead.
    val finalTitle = title.value.ifBlank { t }
    model.createFromTemplate(finalTitle, branches)
    close()
}

/** Création d'une carte avec le titre saisi. */
private fun createMap(model: MindMapModel, close: () -> Unit, title: MutableState<String>) {
    model.create(title.value)
    close()
}
