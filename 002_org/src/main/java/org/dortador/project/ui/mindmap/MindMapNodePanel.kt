package org.dortador.project.ui.mindmap

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * Panneau d'un nœud, présent tant qu'un nœud est sélectionné : en-tête, texte du nœud,
 * actions de structure, origine, notes intérieures et notes rattachées.
 */
@Composable
fun MindMapNodePanel(
    model: MindMapModel,
    nodeId: String,
    compact: Boolean,
    onOpenSource: (kind: String, sourceId: String) -> Unit,
    onRequestDelete: (nodeId: String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // If the node is no longer in the model, for example after it was deleted while still
    // selected, the panel draws nothing.
    val node = model.nodes.firstOrNull { it.id == nodeId } ?: return

    // Keyed on nodeId, so selecting another node starts the field from that node's text, while
    // edits to the same node keep the local value.
    val text = remember(nodeId) { mutableStateOf(node.text) }
    // Reprend le texte du nœud quand le champ est vide et que le nœud ne l'est pas.
    if (text.value != node.text && !node.text.isBlank() && text.value.isBlank()) {
        // When the field is blank and the node still holds non-blank text, the field is refilled
        // with the node's text on the next recomposition.
        text.value = node.text
    }

    // Not keyed on nodeId, so an open picker stays open when the selection moves to another node.
    val picking = remember { mutableStateOf(false) }
    // Une seule note ouverte à la fois, remise à zéro quand le nœud change.
    val openNoteId = remember(nodeId) { mutableStateOf<String?>(null) }

    // Both lists are read again on every recomposition, so counts and hints follow model changes.
    val inlineNotes = model.inlineNotes(nodeId)
    val attachedNotes = model.attachedNotes(nodeId)
    // Profondeur du nœud ; 0 pour le sujet central.
    val depth = model.layout.pathTo(nodeId).size - 1

    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = if (compact) TeddSpace.S4 else TeddSpace.S5, vertical = TeddSpace.S4),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S4),
    ) {
        // — En-tête — ----------------------------------------------------------------
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
            Text(
                if (depth == 0) "Sujet central" else "Nœud · niveau $depth",
                modifier = Modifier.weight(1f),
                style = TeddType.overline,
                color = TeddTokens.inkMuted,
            )
            // The close button only appears in the non-compact layout.
            if (!compact) TeddIconButton(onClick = onClose) { TeddIcon("chevronRight") }
        }

        // — Texte du nœud — ----------------------------------------------------------
        TeddField(
            label = "Texte",
            value = text.value,
            onValueChange = remember(text, model, nodeId) { { value -> updateNodeText(model, nodeId, text, value) } },
            placeholder = "Une idée, un mot, une question",
        )

        // — Actions structurelles — --------------------------------------------------
        val hasChildren = model.nodes.any { it.parent_id == nodeId }
        // FlowRow wraps the actions onto more lines when they do not fit the width.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2), verticalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
            nodeActions(model, nodeId, compact, node, hasChildren, onRequestDelete)
        }

        // — Origine : le lien « issu de la compétence » ; « Ouvrir » n'existe que si
        //   l'origine est ouvrable. Issu d'un groupe : ni lien ni bouton.
        node.source_kind?.let { sourceKind ->
            val sourceId = node.source_id
            val name = sourceLabel(sourceKind)
            // The caption needs a known label and a source id, and group origins never show it.
            val openable = name != null && sourceId != null && sourceKind != "group"
            if (openable) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
                ) {
                    TeddIcon("link", size = 14.dp, tint = TeddTokens.inkMuted)
                    Text(
                        "Issu de la compétence : $name",
                        modifier = Modifier.weight(1f),
                        style = TeddType.caption,
                        color = TeddTokens.inkMuted,
                    )
                    // The caption can show without the button when this kind cannot be opened.
                    if (MindMapSources.canOpen(sourceKind)) {
                        // The !! relies on the openable check above, which already required a
                        // non-null sourceId.
                        val onOpen = remember(onOpenSource, sourceKind, sourceId) { { onOpenSource(sourceKind, sourceId!!) } }
                        TeddButton("Ouvrir", onClick = onOpen, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
                    }
                }
            }
        }

        // — Notes intérieures — -----------------------------------------------------
        SectionTitle("Notes", inlineNotes.size) {
            noteCreationRow(model, nodeId, openNoteId)
        }
        if (inlineNotes.isEmpty()) {
            Hint("Écris ici ce que ce nœud t'apprend : une définition, un exemple, une question à creuser.")
        }
        inlineNotes.forEach { note ->
            InlineNoteCard(
                note = note,
                isOpen = openNoteId.value == note.id,
                onOpen = remember(openNoteId, note) { { openNoteInline(note, openNoteId) } },
                onSave = remember(model, note) { { title, body -> saveNote(model, note, title, body) } },
                onDelete = remember(model, note, openNoteId) {
                    {
                        // Clears openNoteId when the deleted note was the open one, so the open
                        // state never points at a removed note.
                        model.deleteNote(note.id)
                        if (openNoteId.value == note.id) openNoteId.value = null
                    }
                },
            )
        }

        // — Notes rattachées — ------------------------------------------------------
        SectionTitle("Rattachées", attachedNotes.size) {
            attachAction(picking)
        }
        if (attachedNotes.isEmpty()) {
            Hint("Relie une note de tes carnets : elle reste à sa place, le nœud y mène.")
        }
        attachedNotes.forEach { note ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.RMd))
                    .padding(horizontal = TeddSpace.S3, vertical = TeddSpace.S2),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
            ) {
                TeddIcon("notes", size = 14.dp, tint = TeddTokens.modNotes)
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        noteTitle(note),
                        style = TeddType.bodyStrong,
                        color = TeddTokens.ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        model.bookName(note.parent_id) ?: "Sans carnet",
                        style = TeddType.caption,
                        color = TeddTokens.inkMuted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                TeddIconButton(
                    onClick = remember(model, nodeId, note) { { model.detachNote(nodeId, note.id) } },
                ) { TeddIcon("delete") }
            }
        }

        // Respiration en bas de défilement.
        Box(modifier = Modifier.heightIn(min = TeddSpace.S8))
    }

    // Drawn outside the scrolling Column, so the picker does not scroll with the panel content.
    if (picking.value) {
        NotePicker(
            model = model,
            excludedIds = attachedNotes.map { it.id }.toSet(),
            onPick = remember(model, nodeId) { { noteId -> attachNote(model, nodeId, noteId) } },
            onDismiss = remember { { picking.value = false } },
        )
    }
}
