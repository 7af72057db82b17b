package org.dortador.project.ui.notes.ink

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Redo
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddMenu
import org.dortador.project.ui.TeddMenuEntry
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Top bar of the ink editor: done button, status captions, undo/redo and the overflow menu.
@Composable
private fun InkTopBar(
    state: InkEditorState,
    onDelete: () -> Unit,
    onClose: () -> Unit,
    onRead: (() -> Unit)?,
    reading: Boolean,
) {
    // The menu's open flag lives only in this composition; remember does not keep it across a
    // configuration change.
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = TeddSpace.S3, vertical = TeddSpace.S2),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.S1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeddButton("Terminé", onClick = onClose, trailingIcon = "check", kind = TeddButtonKind.Primary, size = TeddButtonSize.Sm)
        // The weighted spacer pushes the captions and icons to the end, so "Terminé" stays at the
        // start.
        Spacer(Modifier.weight(1f))
        // Both captions can show at once when the drawing is full during reading.
        if (state.full) Text("Dessin plein", style = TeddType.caption, color = TeddTokens.danger)
        if (reading) Text("Lecture de l'écriture…", style = TeddType.caption, color = TeddTokens.inkMuted)
        // The undo button is never disabled; with nothing to undo it stays clickable and only
        // drops to 0.35 opacity, so state.undo is called anyway.
        TeddIconButton(onClick = state::undo, modifier = Modifier.alpha(if (state.canUndo) 1f else 0.35f)) {
            Icon(Icons.Default.Undo, contentDescription = "Annuler")
        }
        // Redo follows the same rule as undo: always clickable, dimmed to 0.35 when state.canRedo
        // is false.
        TeddIconButton(onClick = state::redo, modifier = Modifier.alpha(if (state.canRedo) 1f else 0.35f)) {
            Icon(Icons.Default.Redo, contentDescription = "Refaire")
        }
        // The Box keeps the menu next to its overflow button, and alignEnd lines it up with the
        // end edge.
        Box {
            TeddIconButton(onClick = { menu = true }, active = menu) {
                Icon(Icons.Default.MoreVert, contentDescription = "Plus")
            }
            // listOfNotNull drops the convert entry when onRead is null, leaving four entries.
            // Clearing commits only a non-empty drawing, so an empty page gets no extra commit.
            TeddMenu(
                open = menu,
                onDismiss = { menu = false },
                entries = listOfNotNull(
                    onRead?.let { TeddMenuEntry("Convertir en texte", onClick = it, icon = "edit", description = "écriture manuscrite") },
                    TeddMenuEntry("Agrandir la page", onClick = { state.commit(state.drawing.taller()) }, icon = "arrow-down"),
                    // Once a stylus has been seen, the toggle explains that the finger otherwise scrolls.
                    TeddMenuEntry(
                        "Le doigt dessine",
                        onClick = { state.fingerDraws = !state.fingerDraws },
                        icon = "edit",
                        checked = state.fingerDraws,
                        description = if (state.stylusSeen) "sinon il fait défiler" else null,
                    ),
                    TeddMenuEntry(
                        "Tout effacer",
                        onClick = { if (!state.drawing.isEmpty) state.commit(state.drawing.with(emptyList())) },
                        icon = "x",
                    ),
                    TeddMenuEntry("Supprimer le dessin", onClick = onDelete, icon = "trash", destructive = true),
                ),
                width = 250.dp,
                alignEnd = true,
            )
        }
    }
}
