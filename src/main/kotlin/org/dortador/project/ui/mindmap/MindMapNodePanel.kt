/*
 * Renders the side panel for the selected mind-map node and sends its edits either to the
 * MindMapModel or to the caller's callbacks. MindMapNodePanel finds the node by id and keeps local
 * Compose state for three things: the edited text, the single open inline note, and whether the
 * note picker dialog is showing. It then stacks the header, text field, structure buttons, color
 * swatches, origin link, inline notes and attached notes in one scrolling column. Small helper
 * functions write that state and call model methods, and the panel re-reads the model on each
 * recomposition. NotePicker filters and sorts model.allNotes and returns the chosen id through
 * onPick. The internal helpers near the end wrap single state reads and writes or call a
 * composable again with the same arguments.
 */
package org.dortador.project.ui.mindmap

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import com.valriza.db.Note
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valriza.db.Mind_map_node
import org.dortador.project.db.ParentKind
import org.dortador.project.ui.rememberAfterFrame
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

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
    // When no node in model.nodes has this id, the composable emits nothing and returns before any
    // of the remembered state below is created.
    val node = model.nodes.firstOrNull { it.id == nodeId } ?: return

    // This state is keyed on nodeId, so selecting another node resets the field to that node's
    // text. While the same node stays selected, the local value is kept across recompositions and
    // is not reloaded from node.text.
    val text = remember(nodeId) { mutableStateOf(node.text) }
    // Reprend le texte du nœud quand le champ est vide et que le nœud ne l'est pas.
    if (text.value != node.text && !node.text.isBlank() && text.value.isBlank()) {
        // For example, if the field holds "" and node.text is "Idée", the field becomes "Idée"
        // during composition. If both are "", nothing changes. So whether a cleared field stays
        // empty depends on what node.text holds after renameLive.
        text.value = node.text
    }

    // This state has no key, so an open picker stays open when the selection moves to another
    // node. Only the picker's onClose sets it back to false.
    val picking = remember { mutableStateOf(false) }
    // Une seule note ouverte à la fois, remise à zéro quand le nœud change.
    val openNoteId = remember(nodeId) { mutableStateOf<String?>(null) }

    // Both note lists are fetched from the model on every recomposition, with no caching in this
    // composable.
    val inlineNotes = model.inlineNotes(nodeId)
    val attachedNotes = model.attachedNotes(nodeId)
    // Profondeur du nœud ; 0 pour le sujet central.
    val depth = model.layout.pathTo(nodeId).size - 1

    // The whole panel scrolls as one column. Compact mode uses the smaller horizontal padding.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = if (compact) TeddSpace.S4 else TeddSpace.S5, vertical = TeddSpace.S4),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S4),
    ) {
        // — En-tête — ----------------------------------------------------------------
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
            // The label comes from depth. A path of root only gives 0 and "Sujet central". A path
            // of root, parent and node gives 2 and "Nœud · niveau 2".
            Text(
                if (depth == 0) "Sujet central" else "Nœud · niveau $depth",
                modifier = Modifier.weight(1f),
                style = TeddType.overline,
                color = TeddTokens.inkMuted,
            )
            // Compact mode shows no close chevron in this header.
            if (!compact) TeddIconButton(onClick = onClose) { TeddIcon("chevronRight") }
        }

        // — Texte du nœud — ----------------------------------------------------------
        TeddField(
            label = "Texte",
            value = text.value,
            onValueChange = remember(text, model, nodeId) { { value: String -> renameNodeText(model, nodeId, text, value) } },
            placeholder = "Une idée, un mot, une question",
        )

        // — Actions structurelles — --------------------------------------------------
        val hasChildren = model.nodes.any { it.parent_id == nodeId }
        // FlowRow wraps the action buttons onto further lines when the panel is too narrow for one
        // row.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2), verticalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
            // hasChildren is computed just above from model.nodes. The fold button therefore
            // appears only when at least one node names this node as its parent.
            nodeActionButtons(model, nodeId, compact, node, hasChildren, onRequestDelete)
        }
        // The current color is passed in so the row can outline the matching swatch.
        NodeColorRow(model, nodeId, node.color)

        // — Origine : le lien « issu de … » ; « Ouvrir » n'existe que si
        //   l'origine est ouvrable. Issu d'un groupe : ni lien ni bouton.
        node.source_kind?.let { sourceKind ->
            val sourceId = node.source_id
            // sourceLabel returns the raw kind for unrecognised kinds. Only "group" yields null,
            // so an unknown kind still gets an "Issu de" line showing its raw name.
            val name = sourceLabel(sourceKind)
            // Example: kind "task" with an id shows the row. Kind "task" with a null id shows
            // nothing. Kind "group" shows nothing, whatever the id.
            val openable = name != null && sourceId != null && sourceKind != "group"
            if (openable) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
                ) {
                    TeddIcon("link", size = 14.dp, tint = TeddTokens.inkMuted)
                    Text(
                        "Issu de : $name",
                        modifier = Modifier.weight(1f),
                        style = TeddType.caption,
                        color = TeddTokens.inkMuted,
                    )
                    // This is checked separately from openable, so a kind can show the "Issu de"
                    // text without getting the Ouvrir button.
                    if (MindMapSources.canOpen(sourceKind)) {
                        // sourceId is non-null here because openable required it. The lambda is
                        // remembered on its three inputs so the button gets the same callback
                        // between recompositions.
                        val onOpen = remember(onOpenSource, sourceKind, sourceId) { { onOpenSource(sourceKind, sourceId!!) } }
                        TeddButton("Ouvrir", onClick = onOpen, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
                    }
                }
            }
        }

        // — Notes intérieures — -----------------------------------------------------
        SectionTitle("Notes", inlineNotes.size) {
            // The button asks the model for a new note under this node. It passes a callback that
            // stores the new note's id in openNoteId, so that card is drawn open once it appears
            // in inlineNotes.
            newNoteButton(model, nodeId, openNoteId)
        }
        if (inlineNotes.isEmpty()) {
            // This hint is shown only while the node has no inline notes.
            Hint("Écris ici ce que ce nœud t'apprend : une définition, un exemple, une question à creuser.")
        }
        // Every card reads its open flag from the single openNoteId, so opening one card closes
        // whichever card was open before.
        inlineNotes.forEach { note ->
            InlineNoteCard(
                note = note,
                open = openNoteId.value == note.id,
                onToggle = remember(openNoteId, note) { { toggleNoteOpen(note, openNoteId) } },
                onChange = remember(model, note) { { title: String?, body: String -> updateNoteFromEditor(model, note, title, body) } },
                onDelete = remember(model, note, openNoteId) {
                    {
                        // The note is removed from the model first. openNoteId is cleared only if
                        // it pointed at this note, so another open card stays open.
                        model.deleteNote(note.id)
                        if (openNoteId.value == note.id) openNoteId.value = null
                    }
                },
            )
        }

        // — Notes rattachées — ------------------------------------------------------
        SectionTitle("Rattachées", attachedNotes.size) {
            // This only sets picking to true. The dialog itself is drawn after the column, at the
            // end of the panel.
            linkButton(picking)
        }
        if (attachedNotes.isEmpty()) {
            // This hint is shown only while no notes are attached to the node.
            Hint("Relie une note de tes carnets : elle reste à sa place, le nœud y mène.")
        }
        // Attached notes appear as read-only rows with an icon, the note title and its notebook
        // name. They are not edited inline like the inner notes.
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
                    // The notebook name is looked up from note.parent_id. A null result shows
                    // "Sans carnet".
                    Text(
                        model.bookName(note.parent_id) ?: "Sans carnet",
                        style = TeddType.caption,
                        color = TeddTokens.inkMuted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // This calls detachNote with the node and note ids, whereas the inline cards call
                // deleteNote.
                TeddIconButton(
                    onClick = remember(model, nodeId, note) { { model.detachNote(nodeId, note.id) } },
                ) { TeddIcon("delete") }
            }
        }

        // Respiration en bas de défilement.
        Box(modifier = Modifier.heightIn(min = TeddSpace.S8))
    }

    // The dialog sits outside the scrolling column and is composed only while picking is true.
    if (picking.value) {
        // already holds the ids of the notes attached right now and is handed through to every
        // picker row.
        NotePicker(
            model = model,
            already = attachedNotes.map { it.id }.toSet(),
            onPick = remember(model, nodeId) { { noteId: String -> attachNoteCallback(model, nodeId, noteId) } },
            onClose = remember { { picking.value = false } },
        )
    }
}

/**
 * Example: "Notes" with 3 gives "NOTES · 3", and with 0 gives just "NOTES". The action slot sits
 * at the trailing end because the title takes the remaining width.
 */
@Composable
private fun SectionTitle(title: String, count: Int, action: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = TeddSpace.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title.uppercase() + if (count > 0) " · $count" else "",
            color = TeddTokens.inkMuted,
            style = TeddType.overline,
            modifier = Modifier.weight(1f),
        )
        action()
    }
}

/**
 * Muted caption used as the placeholder text for empty sections.
 */
@Composable
private fun Hint(text: String) {
    Text(text, color = TeddTokens.inkSubtle, style = TeddType.caption)
}

// Uses the note's title if set, else its first non-blank body line cut to 60 chars.
fun noteTitle(note: Note): String = note.title?.takeIf { it.isNotBlank() } ?: note.body.lineSequence().firstOrNull { it.isNotBlank() }?.take(60) ?: "Note vide"

/**
 * Open state here comes from a set of ids, so several cards can be open at once. Each callback
 * closes over the note id and passes it back to the caller.
 */
@Composable
private fun NoteSection(
    notes: List<Note>,
    openIds: Set<String>,
    onToggle: (String) -> Unit,
    onAdd: () -> Unit,
    onEdit: (String, String?, String) -> Unit,
    onDelete: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S2),
    ) {
        SectionTitle("Notes", notes.size) {
            TeddIconButton(onClick = onAdd) { TeddIcon("plus") }
        }
        // Each card's lambdas are created inline on each composition rather than remembered.
        notes.forEach { note ->
            InlineNoteCard(
                note = note,
                open = note.id in openIds,
                onToggle = { onToggle(note.id) },
                onChange = { title, body -> onEdit(note.id, title, body) },
                onDelete = { onDelete(note.id) },
            )
        }
    }
}

/** One note — collapsed by default; expand to read & edit inline. */
@Composable
private fun InlineNoteCard(
    note: Note,
    open: Boolean,
    onToggle: () -> Unit,
    onChange: (String?, String) -> Unit,
    onDelete: () -> Unit,
) {
    // Title and body are remembered per note.id. Typing stays local even if the model's copy lags
    // behind, and both are re-read from note only when the id changes. A null title starts as "".
    val title = remember(note.id) { mutableStateOf(note.title.orEmpty()) }
    val body = remember(note.id) { mutableStateOf(note.body) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.RMd))
            .border(
                1.dp,
                if (open) TeddTokens.lineStrong else TeddTokens.line,
                RoundedCornerShape(TeddTokens.RMd),
            )
            .padding(TeddSpace.S3),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S2),
    ) {
        // The whole header row is clickable and calls onToggle. The trash button appears only
        // while the card is open.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TeddIcon(if (open) "chevron-down" else "chevron-right", size = 14.dp, tint = TeddTokens.inkMuted)
            // A collapsed card builds its label from the local state. A blank title becomes null,
            // so noteTitle falls back to the first non-blank body line. Example: title "" with
            // body "\n \nRacine carrée" gives "Racine carrée", and a blank title with a blank body
            // gives "Note vide". An open card just shows "Note".
            Text(
                text = if (open) "Note" else noteTitle(
                    note.copy(title = title.value.ifBlank { null }, body = body.value),
                ),
                style = TeddType.bodyStrong,
                color = TeddTokens.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).padding(start = TeddSpace.S2),
            )
            if (open) TeddIconButton(onClick = onDelete) {
                TeddIcon("trash", size = 14.dp, tint = TeddTokens.inkMuted)
            }
        }
        if (open) {
            // Each keystroke updates the local title, then calls onChange with the new title and
            // the current body, so the model always receives the full pair. The title is passed as
            // typed, so it may be "" rather than null.
            BasicTextField(
                value = title.value,
                onValueChange = { title.value = it; onChange(it, body.value) },
                textStyle = TeddType.bodyStrong.copy(color = TeddTokens.ink),
                cursorBrush = SolidColor(TeddTokens.action),
                modifier = Modifier.fillMaxWidth(),
                decorationBox = { inner ->
                    if (title.value.isEmpty()) {
                        Text("Note title", style = TeddType.bodyStrong.copy(color = TeddTokens.inkMuted))
                    }
                    inner()
                },
            )
            // The body field works the same way: local value first, then onChange with the current
            // title and the new body. It is at least 80dp tall.
            BasicTextField(
                value = body.value,
                onValueChange = { body.value = it; onChange(title.value, it) },
                textStyle = TeddType.body.copy(color = TeddTokens.ink),
                cursorBrush = SolidColor(TeddTokens.action),
                modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
                decorationBox = { inner ->
                    if (body.value.isEmpty()) {
                        Text("Body…", style = TeddType.body.copy(color = TeddTokens.inkMuted))
                    }
                    inner()
                },
            )
        }
    }
}

// ── Notes rattachées au nœud ────────────────────────────────────────

/** Dialogue de choix d'une note existante à rattacher au nœud (200 plus récentes au maximum). */
@Composable
private fun NotePicker(
    model: MindMapModel,
    already: Set<String>,
    onPick: (String) -> Unit,
    onClose: () -> Unit,
) {
    // The query lives here and is handed to NotePickerContent as state. Typing in the content's
    // field therefore changes a key of the candidates computation below.
    val q = remember { mutableStateOf("") }
    // The wrapped close is used both for dismiss requests and for the content's Fermer button.
    val close = rememberAfterFrame(onClose)
    // Candidates are recomputed only when allNotes or the query change. Notes owned by a mind-map
    // node are excluded. The trimmed query is matched case-insensitively against title or body,
    // results are sorted newest updated_at first, and at most 200 are kept. Example: query "
    // Photo " becomes the needle "Photo", which matches the body "la photosynthèse".
    val candidates = remember(model.allNotes, q.value) {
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
    // Turning off the platform default width lets the content's own 480dp width apply.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        NotePickerContent(candidates, already, onPick, close, model, q)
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
    // The local field is updated before the model, so the typed character shows at once whatever
    // renameLive does.
    text.value = newText
    model.renameLive(nodeId, newText)
}

/**
 * Called back with the id of a freshly created note so its card opens.
 */
private fun openNewNote(openNoteId: MutableState<String?>, noteId: String) {
    openNoteId.value = noteId
}

private fun toggleNoteOpen(note: Note, openNoteId: MutableState<String?>) {
    // Clicking the open note sets null and closes it. Clicking any other note opens that one and,
    // through the single state, closes the previous one.
    openNoteId.value = if (openNoteId.value == note.id) null else note.id
}

/**
 * Passes the editor's title and body to updateNote, along with the note as it was composed.
 */
private fun updateNoteFromEditor(model: MindMapModel, note: Note, title: String?, body: String) {
    model.updateNote(note, title, body)
}

/**
 * Enfant is always offered. Frère and Supprimer appear only when parent_id is non-null, and the
 * fold toggle only when hasChildren is true. Shortcut hints are dropped in compact mode.
 */
@Composable
private fun FlowRowScope.nodeActionButtons(
    model: MindMapModel, nodeId: String, compact: Boolean,
    node: Mind_map_node, hasChildren: Boolean,
    onRequestDelete: (String) -> Unit,
) {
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
    // Both the label and the icon are derived from whether nodeId is in model.collapsed.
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
        // Delete does not touch the model directly. It reports the id through onRequestDelete and
        // leaves the deletion to the caller.
        TeddButton(
            "Supprimer", { onRequestDelete(nodeId) },
            kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm,
            icon = "trash", shortcut = if (compact) null else "Suppr",
        )
    }
}

/**
 * Creates an inline note through the model and opens it through openNewNote once the model reports
 * its id.
 */
@Composable
private fun newNoteButton(model: MindMapModel, nodeId: String, openNoteId: MutableState<String?>) {
    TeddButton(
        "Nouvelle", { model.newInlineNote(nodeId) { openNewNote(openNoteId, it) } },
        kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm, icon = "plus",
    )
}

@Composable
private fun linkButton(picking: MutableState<Boolean>) {
    // This only raises the picking flag. NotePicker is composed by the panel when that flag is
    // set.
    TeddButton(
        "Rattacher", { picking.value = true }, kind = TeddButtonKind.Secondary,
        size = TeddButtonSize.Sm, icon = "link",
    )
}

/**
 * Used as the picker's onPick. It attaches the chosen note id to this node.
 */
internal fun attachNoteCallback(model: MindMapModel, nodeId: String, noteId: String) {
    model.attachNote(nodeId, noteId)
}

// Re-runs the panel when its recompose scope is invalidated.
@Composable
internal fun mindMapNodePanelRedraw(model: MindMapModel, nodeId: String, compact: Boolean, onOpenSource: (String?, String?) -> Unit, onRequestDelete: (String) -> Unit, onClose: () -> Unit, modifier: Modifier) {
    // Forwards every argument unchanged to MindMapNodePanel.
    MindMapNodePanel(model = model, nodeId = nodeId, compact = compact, onOpenSource = onOpenSource, onRequestDelete = onRequestDelete, onClose = onClose, modifier = modifier)
}

/**
 * Thin accessors: this one and the five after it each read or write a single MutableState holder.
 */
internal fun panelText(text: MutableState<String>): String = text.value

internal fun setPanelText(text: MutableState<String>, s: String) { text.value = s }

internal fun isPicking(picking: MutableState<Boolean>): Boolean = picking.value

internal fun setPicking(picking: MutableState<Boolean>, v: Boolean) { picking.value = v }

internal fun openNoteIdValue(openNoteId: MutableState<String?>): String? = openNoteId.value

internal fun setOpenNoteIdValue(openNoteId: MutableState<String?>, s: String?) { openNoteId.value = s }

// Second recompose entry point of the panel, used by another return path.
@Composable
internal fun mindMapNodePanelRedrawCopy(model: MindMapModel, nodeId: String, compact: Boolean, onOpenSource: (String?, String?) -> Unit, onRequestDelete: (String) -> Unit, onClose: () -> Unit, modifier: Modifier) {
    // Same forwarding as mindMapNodePanelRedraw.
    MindMapNodePanel(model = model, nodeId = nodeId, compact = compact, onOpenSource = onOpenSource, onRequestDelete = onRequestDelete, onClose = onClose, modifier = modifier)
}

@Composable
internal fun sectionTitleRedraw(title: String, count: Int, action: @Composable (() -> Unit)) {
    // Forwards to SectionTitle with the same arguments.
    SectionTitle(title = title, count = count, action = action)
}

@Composable
internal fun hintRedraw(text: String) {
    // Forwards to Hint with the same text.
    Hint(text = text)
}

/**
 * The title is written before onChange runs, mirroring the order used by the inline title field.
 */
internal fun inlineNoteCardTitleChanged(onChange: (String, String) -> Unit, title: MutableState<String>, body: MutableState<String>, v: String) {
    setNoteTitleValue(title, v)
    onChange(v, noteBodyValue(body))
}

// Title field decoration: shows a placeholder while the title is empty.
@Composable
internal fun inlineNoteCardTitleSlot(title: MutableState<String>, inner: @Composable (() -> Unit)) {
    // The placeholder sits under the inner text field in a top-start box and is drawn only while
    // the title is empty.
    Box(contentAlignment = Alignment.TopStart) {
        if (noteTitleValue(title).isEmpty()) {
            Text("Titre (optionnel)", color = TeddTokens.inkSubtle, style = TeddType.bodyStrong)
        }
        inner()
    }
}

/**
 * The body is written first, then onChange receives the current title and the new body.
 */
internal fun inlineNoteCardBodyChanged(onChange: (String, String) -> Unit, body: MutableState<String>, title: MutableState<String>, v: String) {
    setNoteBodyValue(body, v)
    onChange(noteTitleValue(title), v)
}

// Body field decoration: shows a placeholder while the body is empty.
@Composable
internal fun inlineNoteCardBodySlot(body: MutableState<String>, inner: @Composable (() -> Unit)) {
    // Same layout as the title slot: the body placeholder is shown only while the body is empty.
    Box(contentAlignment = Alignment.TopStart) {
        if (noteBodyValue(body).isEmpty()) {
            Text("Ce que tu veux retenir…", color = TeddTokens.inkSubtle, style = TeddType.body)
        }
        inner()
    }
}

internal fun noteTitleValue(title: MutableState<String>): String = title.value

internal fun setNoteTitleValue(title: MutableState<String>, s: String) { title.value = s }

internal fun noteBodyValue(body: MutableState<String>): String = body.value

internal fun setNoteBodyValue(body: MutableState<String>, s: String) { body.value = s }

/**
 * Forwards all arguments to InlineNoteCard.
 */
@Composable
internal fun inlineNoteCardRedraw(note: Note, open: Boolean, onToggle: () -> Unit, onChange: (String?, String?) -> Unit, onDelete: () -> Unit) {
    InlineNoteCard(note = note, open = open, onToggle = onToggle, onChange = onChange, onDelete = onDelete)
}

/**
 * Writes the query that NotePicker uses as a key for its candidate list.
 */
internal fun notePickerQueryChanged(query: MutableState<String>, s: String) { query.value = s }

@Composable
private fun NotePickerContent(
    candidates: List<Note>,
    already: Set<String>,
    onPick: (String) -> Unit,
    close: () -> Unit,
    model: MindMapModel,
    queryState: MutableState<String>,
) {
    // Delegating to the shared state means that assigning query writes back into NotePicker's
    // state, which triggers the candidate filter again.
    var query by queryState
    Column(
        modifier = Modifier
            .width(480.dp)
            .background(TeddTokens.surfaceOverlay, RoundedCornerShape(TeddTokens.rLg))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rLg))
            .padding(TeddSpace.s5),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s3),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Rattacher une note", color = TeddTokens.ink, style = TeddType.title2)
        TeddField(
            label = "Chercher",
            value = query,
            onValueChange = { query = it },
            placeholder = "Titre ou contenu",
        )
        // The list is capped at 380dp tall and scrolls inside the dialog.
        LazyColumn(
            modifier = Modifier.heightIn(max = 380.dp),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s1),
        ) {
            // With no candidates, a single empty item is added before the zero-count items call.
            if (candidates.isEmpty()) item {}
            // Rows are indexed by position, keyed by note id and given a content type through the
            // helper functions. Each row is built by NotePickerItemContent from candidates,
            // already, onPick, close and model.
            items(
                candidates.size,
                key = NotePickerKeyFunction({ it.id }, candidates),
                contentType = NotePickerContentTypeFunction(NotePickerNullContentType, candidates),
            ) { index -> NotePickerItemContent(candidates, already, onPick, close, model).invoke(this, index) }
        }
        TeddButton("Fermer", onClick = close, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Md)
    }
}

/** Couleur du nœud : aucune (teinte de sa branche) ou une des teintes proposées. */
@Composable
private fun NodeColorRow(model: MindMapModel, nodeId: String, current: String?) {
    // The first swatch means "no color". It has an ink border while current is null, and clicking
    // it sets the color to null.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
        Text("Couleur", style = TeddType.caption, color = TeddTokens.inkMuted)
        Box(
            Modifier.size(20.dp).border(1.5.dp, if (current == null) TeddTokens.ink else TeddTokens.line, CircleShape)
                .clickable { model.setNodeColor(nodeId, null) },
        )
        for (hex in NODE_COLORS) {
            // Any hex string that parseHexColor cannot read is skipped, so no swatch is drawn for
            // it.
            val c = parseHexColor(hex) ?: continue
            // The match is case-insensitive, so a stored "#e5484d" still highlights the swatch for
            // "#E5484D". A swatch that is not selected gets a border in its own fill color.
            Box(
                Modifier.size(20.dp).background(c, CircleShape)
                    .border(2.dp, if (current.equals(hex, ignoreCase = true)) TeddTokens.ink else c, CircleShape)
                    .clickable { model.setNodeColor(nodeId, hex) },
            )
        }
    }
}

/**
 * These exact strings are what setNodeColor receives, so a color chosen in this row is stored as
 * one of them or as null.
 */
private val NODE_COLORS = listOf("#E5484D", "#F76B15", "#2B9A66", "#0B6BCB", "#8E4EC6", "#D6409F")
