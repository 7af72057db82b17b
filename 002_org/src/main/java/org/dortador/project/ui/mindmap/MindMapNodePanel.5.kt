package org.dortador.project.ui.mindmap

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.valriza.db.Note
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * Delegates directly to the model; this function adds no checks on either id.
 */
internal fun attachNoteCallback(model: MindMapModel, nodeId: String, noteId: String) {
    model.attachNote(nodeId, noteId)
}

// Re-runs the panel when its recompose scope is invalidated.
@Composable
internal fun mindMapNodePanelRedraw(model: MindMapModel, nodeId: String, compact: Boolean, onOpenSource: (String?, String?) -> Unit, onRequestDelete: (String) -> Unit, onClose: () -> Unit, modifier: Modifier) {
    MindMapNodePanel(model = model, nodeId = nodeId, compact = compact, onOpenSource = onOpenSource, onRequestDelete = onRequestDelete, onClose = onClose, modifier = modifier)
}

/**
 * Reading the value here inside composition subscribes the caller, so a later write through the
 * matching setter triggers recomposition.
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
    MindMapNodePanel(model = model, nodeId = nodeId, compact = compact, onOpenSource = onOpenSource, onRequestDelete = onRequestDelete, onClose = onClose, modifier = modifier)
}

@Composable
internal fun sectionTitleRedraw(title: String, count: Int, action: @Composable (() -> Unit)) {
    SectionTitle(title = title, count = count, action = action)
}

@Composable
internal fun hintRedraw(text: String) {
    Hint(text = text)
}

/**
 * Stores the new title first, then reports it with the current body, so the callback always
 * receives both fields, not only the one that changed.
 */
internal fun inlineNoteCardTitleChanged(onChange: (String, String) -> Unit, title: MutableState<String>, body: MutableState<String>, v: String) {
    setNoteTitleValue(title, v)
    onChange(v, noteBodyValue(body))
}

// Title field decoration: shows a placeholder while the title is empty.
@Composable
internal fun inlineNoteCardTitleSlot(title: MutableState<String>, inner: @Composable (() -> Unit)) {
    // Box stacks later children on top, so the placeholder sits behind the editable text drawn by
    // inner().
    Box(contentAlignment = Alignment.TopStart) {
        // Only an empty string shows the placeholder; a title of spaces counts as text and hides
        // it.
        if (noteTitleValue(title).isEmpty()) {
            Text("Titre (optionnel)", color = TeddTokens.inkSubtle, style = TeddType.bodyStrong)
        }
        inner()
    }
}

/**
 * Mirror of the title handler, but the arguments stay in title-then-body order, so the callback's
 * parameter order does not depend on which field was edited.
 */
internal fun inlineNoteCardBodyChanged(onChange: (String, String) -> Unit, body: MutableState<String>, title: MutableState<String>, v: String) {
    setNoteBodyValue(body, v)
    onChange(noteTitleValue(title), v)
}

// Body field decoration: shows a placeholder while the body is empty.
@Composable
internal fun inlineNoteCardBodySlot(body: MutableState<String>, inner: @Composable (() -> Unit)) {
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

@Composable
internal fun inlineNoteCardRedraw(note: Note, open: Boolean, onToggle: () -> Unit, onChange: (String?, String?) -> Unit, onDelete: () -> Unit) {
    InlineNoteCard(note = note, open = open, onToggle = onToggle, onChange = onChange, onDelete = onDelete)
}

internal fun notePickerQueryChanged(query: MutableState<String>, s: String) { query.value = s }
