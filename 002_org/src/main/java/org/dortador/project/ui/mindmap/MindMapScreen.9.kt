package org.dortador.project.ui.mindmap

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddBottomSheet
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Compact map layout: a toolbar, an optional search box, the canvas with its
// overlays, an action row for the selected node, and a notes sheet.
@Composable
private fun CompactMap(
    model: MindMapModel,
    camera: MindMapCamera,
    painter: MindMapPainter,
    snackbar: TeddSnackbarState,
    openSource: (source: String, type: String) -> Unit,
    requestDelete: (nodeId: String) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        MapToolbar(model, camera, painter, snackbar, compact = true, onBack = { model.close() })
        // Recherche — sous la barre, dépliée uniquement à la demande.
        if (model.searchOpen) SearchBox(model, Modifier.fillMaxWidth().padding(horizontal = TeddSpace.S3, vertical = TeddSpace.S1))
        // weight(1f) gives the canvas all the height left between the toolbar and the action row.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            MindMapCanvas(model, camera, LayoutMode.LeftToRight, painter, Modifier.fillMaxSize(),
                readOnly = false, onTextChange = { name -> model.renameSelected(name) },
                requestDelete = requestDelete)
            // Declared after the canvas, so the Box draws the overlays on top of it.
            CanvasOverlays(model, camera, compact = true)
        }
        // Barre d'actions sur le nœud sélectionné
        val selected = model.selected
        Row(Modifier.fillMaxWidth().background(TeddTokens.surface).border(1.dp, TeddTokens.line)
            .navigationBarsPadding()
            .padding(horizontal = TeddSpace.S2, vertical = TeddSpace.S2), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            if (selected == null) {
                // Rien n'est sélectionné : propose une branche et rappelle les gestes utiles.
                ActionChip("plus", "Branche") { model.addChild(); model.notesOpen = true }
                Text("Touche un nœud pour le modifier · pince pour zoomer", style = TeddType.caption, color = TeddTokens.inkMuted,
                    modifier = Modifier.weight(1f).padding(TeddSpace.S2))
            } else {
                ActionChip("plus", "Enfant") { model.addChild(selected.id); model.notesOpen = true }
                // Root nodes (no parent_id) get no sibling action.
                if (selected.parent_id != null) ActionChip("arrow-down", "Frère") { model.addSibling(selected.id); model.notesOpen = true }
                // Prise de notes
                ActionChip("notes", "Notes") { model.notesOpen = true }
                // The fold chip appears only when the selected node has at least one child.
                if (model.nodes.any { it.parent_id == selected.id }) {
                    ActionChip(if (selected.id in model.collapsed) "unfold" else "fold",
                        if (selected.id in model.collapsed) "Déplier" else "Plier") { model.toggleCollapse(selected.id) }
                }
                // Root nodes cannot be deleted from this row.
                if (selected.parent_id != null) ActionChip("trash", "Supprimer") { requestDelete(selected.id) }
            }
        }
    }
    // Feuille de notes du nœud sélectionné.
    val selectedId = model.selectedId
    // The sheet needs both notesOpen and a selected node, so setting notesOpen alone never opens
    // an empty sheet.
    TeddBottomSheet(open = model.notesOpen && selectedId != null, onDismiss = { model.closeNotes() }) {
        // The null check is repeated so the content never gets a null nodeId.
        if (selectedId != null) NodeNotesEditor(model = model, nodeId = selectedId, jumpTo = null, openSource = openSource)
    }
}
