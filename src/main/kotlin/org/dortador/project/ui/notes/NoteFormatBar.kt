/*
 * A markdown formatting toolbar and matching keyboard shortcuts for a note editor. Both go through
 * TextFieldState.format, which hands the current text and ordered selection to a pure function
 * returning an MdEdit. applyEdit then writes that result into the buffer by replacing only the
 * span that differs and setting the new selection. When linkTitles is supplied and
 * NoteLinks.typedQuery finds a link title being typed at the selection end, LinkSuggestions
 * replaces the whole toolbar; picking an entry completes the link through NoteLinks.complete.
 */
package org.dortador.project.ui.notes

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.TextFieldBuffer
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * Put on each button and suggestion chip so a tap does not move focus out of the text field, which
 * keeps the selection that format reads.
 */
private val NoFocus = Modifier.focusProperties { canFocus = false }

/** Applique une MdEdit au buffer, en ne remplaçant que la partie qui change. */
fun TextFieldBuffer.applyEdit(edit: MdEdit) {
    val old = asCharSequence().toString()
    val new = edit.text
    var p = 0
    // p becomes the length of the common prefix. For old "x hi y" and new "x **hi** y", p stops at
    // 2, where 'h' meets '*'.
    while (p < old.length && p < new.length && old[p] == new[p]) p++
    var s = 0
    // s counts the common suffix and is capped by each length minus p so it never overlaps the
    // prefix. In the example it reaches 2 (" y"). For old "aa" and new "aaa", p is 2 and s stays
    // 0, giving a pure insert at 2.
    while (
        s < old.length - p &&
        s < new.length - p &&
        old[old.length - 1 - s] == new[new.length - 1 - s]
    ) {
        s++
    }
    // Example: replace(2, 4, "**hi**") swaps only "hi" and leaves the surrounding text untouched.
    replace(p, old.length - s, new.substring(p, new.length - s))
    // The selection is set after the replace, so length is already the new length. Clamping keeps
    // offsets past the end from producing an invalid range.
    selection =
        TextRange(edit.start.coerceIn(0, length), edit.end.coerceIn(0, length))
}

/** Applique [op] au texte et à la sélection courants, en une seule modification. */
fun TextFieldState.format(op: (String, Int, Int) -> MdEdit) {
    val sel = selection
    // min and max keep start ≤ end even when the user selected backwards. The whole change runs
    // inside one edit block.
    val change = op(text.toString(), sel.min, sel.max)
    edit { applyEdit(change) }
}

/** Raccourcis de clavier markdown, sur la surface d'édition. */
fun Modifier.markdownShortcuts(state: TextFieldState): Modifier =
    onPreviewKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown || !(event.isCtrlPressed || event.isMetaPressed)) return@onPreviewKeyEvent false
        // Only key-down events with Ctrl or Meta get this far. Anything else returns false and
        // goes on to the field.
        when {
            event.key == Key.B -> state.format { t, s, e -> MarkdownEdits.toggleWrap(t, s, e, "**") }
            event.key == Key.I -> state.format { t, s, e -> MarkdownEdits.toggleWrap(t, s, e, "_") }
            event.key == Key.K -> state.format(MarkdownEdits::link)
            event.key == Key.E -> state.format(MarkdownEdits::code)
            // H and X need Shift. Without it they fall to else, so plain Ctrl/Cmd+X still reaches
            // the field.
            event.key == Key.H && event.isShiftPressed ->
                state.format { t, s, e -> MarkdownEdits.toggleWrap(t, s, e, "==") }
            event.key == Key.X && event.isShiftPressed ->
                state.format { t, s, e -> MarkdownEdits.toggleWrap(t, s, e, "~~") }
            else -> return@onPreviewKeyEvent false
        }
        // Returning true consumes the key, so the field does not also act on it.
        true
    }

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NoteFormatBar(
    state: TextFieldState,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onDraw: (() -> Unit)? = null,
    onImage: (() -> Unit)? = null,
    linkTitles: ((String) -> List<String>)? = null,
) {
    // The cell size is shared by every tool button and sets the height of the suggestion chips.
    val cell = if (compact) 36.dp else 28.dp
    // This is computed only when link suggestions are enabled. A non-null value means a link title
    // is being typed at the selection end.
    val typed = linkTitles?.let {
        NoteLinks.typedQuery(state.text.toString(), state.selection.max)
    }
    // The early return shows the suggestions instead of the toolbar, not alongside it.
    if (typed != null && linkTitles != null) {
        LinkSuggestions(state, typed, linkTitles(typed), cell, modifier)
        return
    }
    // canUndo and canRedo from the field's undo state decide whether those two buttons are active.
    val history = state.undoState
    Row(
        modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = TeddSpace.S1),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 2.dp else 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onDraw != null) IconTool("draw", size = cell, onClick = onDraw)
        if (onImage != null) IconTool("image", size = cell, onClick = onImage)
        if (linkTitles != null) IconTool("notes", size = cell) {
            // Replaces the selection with "[[" and puts the start just after it. For "ab" + "cd"
            // with the caret at 2, the result is "ab[[cd" with start 4.
            state.format { t, s, e -> MdEdit(t.substring(0, s) + "[[" + t.substring(e), s + 2) }
        }
        // The first separator is drawn only when a draw or image button precedes it. The notes
        // button alone does not trigger it.
        if (onDraw != null || onImage != null) Separator()
        IconTool("undo", enabled = history.canUndo, size = cell) { history.undo() }
        IconTool("redo", enabled = history.canRedo, size = cell) { history.redo() }
        Separator()
        GlyphTool("B", FontWeight.Bold, size = cell) {
            state.format { t, s, e -> MarkdownEdits.toggleWrap(t, s, e, "**") }
        }
        GlyphTool("I", italic = true, size = cell) {
            state.format { t, s, e -> MarkdownEdits.toggleWrap(t, s, e, "_") }
        }
        GlyphTool("S", strike = true, size = cell) {
            state.format { t, s, e -> MarkdownEdits.toggleWrap(t, s, e, "~~") }
        }
        IconTool("highlight", size = cell) {
            state.format { t, s, e -> MarkdownEdits.toggleWrap(t, s, e, "==") }
        }
        Separator()
        GlyphTool("H1", size = cell) { state.format { t, s, e -> MarkdownEdits.toggleLine(t, s, e, MdLine.H1) } }
        GlyphTool("H2", size = cell) { state.format { t, s, e -> MarkdownEdits.toggleLine(t, s, e, MdLine.H2) } }
        GlyphTool("H3", size = cell) { state.format { t, s, e -> MarkdownEdits.toggleLine(t, s, e, MdLine.H3) } }
        Separator()
        IconTool("list-bullet", size = cell) { state.format { t, s, e -> MarkdownEdits.toggleLine(t, s, e, MdLine.Bullet) } }
        IconTool("list-ordered", size = cell) { state.format { t, s, e -> MarkdownEdits.toggleLine(t, s, e, MdLine.Numbered) } }
        IconTool("task", size = cell) { state.format { t, s, e -> MarkdownEdits.toggleLine(t, s, e, MdLine.Task) } }
        IconTool("quote", size = cell) { state.format { t, s, e -> MarkdownEdits.toggleLine(t, s, e, MdLine.Quote) } }
        Separator()
        IconTool("code", size = cell) { state.format(MarkdownEdits::code) }
        IconTool("link", size = cell) { state.format(MarkdownEdits::link) }
        // A rule uses only the selection start; the end is ignored.
        IconTool("minus", size = cell) { state.format { t, s, _ -> MarkdownEdits.rule(t, s) } }
    }
}

/**
 * Autocomplétion du titre de lien : « Lier à » suivi des titres proposés et,
 * si aucun ne porte exactement le nom saisi, de « + « titre » » pour lier ce
 * nom. Remplace toute la barre de format tant qu'un titre de lien est en
 * cours de saisie.
 */
@Composable
private fun LinkSuggestions(
    state: TextFieldState,
    query: String,
    titles: List<String>,
    cell: Dp,
    modifier: Modifier,
) {
    // Scrolls horizontally like the toolbar, so long title lists stay on one row.
    Row(
        modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = TeddSpace.S2),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.height(cell), contentAlignment = Alignment.Center) {
            Text("Lier à", style = TeddType.caption, color = TeddTokens.inkMuted)
        }
        // Matching goes through NoteLinks.key on both sides, not raw string equality, so the
        // create entry appears only when no title has the same key as the query.
        val createName = query.isNotBlank() &&
            titles.none { NoteLinks.key(it) == NoteLinks.key(query) }
        // The trimmed query is appended after the proposed titles as the create entry.
        val entries = if (createName) titles + query.trim() else titles
        // This placeholder shows only when there are no titles and the query is blank, because a
        // non-blank query with no titles always yields a create entry.
        if (entries.isEmpty()) {
            Text("Tape le titre d'une note", style = TeddType.caption, color = TeddTokens.inkSubtle)
        }
        for (title in entries) {
            // An entry is the create entry exactly when it is not among the proposed titles.
            val isCreate = title !in titles
            Box(
                NoFocus
                    .height(cell - 4.dp)
                    .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rSm))
                    .clickable {
                        // Completion works from the selection end only. For the create entry, the
                        // title inserted is the trimmed query.
                        state.format { t, _, e -> NoteLinks.complete(t, e, title) }
                    }
                    .padding(horizontal = TeddSpace.S2),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (isCreate) "+ « $title »" else title,
                    style = TeddType.caption,
                    color = if (isCreate) TeddTokens.inkMuted else TeddTokens.ink,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * A disabled tool still receives clicks but ignores them, and is drawn at 0.35 alpha instead of 1.
 */
@Composable
private fun IconTool(name: String, enabled: Boolean = true, size: Dp, onClick: () -> Unit) {
    TeddIconButton(
        onClick = { if (enabled) onClick() },
        modifier = NoFocus.alpha(if (enabled) 1f else 0.35f),
        size = size,
    ) {
        // The icon stays at 18 dp whatever the cell size, so compact mode only adds padding around
        // it.
        TeddIcon(name, size = 18.dp, tint = TeddTokens.inkMuted)
    }
}

/**
 * Multi-character glyphs such as "H1" use 13 sp so they fit the same cell where single letters use
 * 16 sp.
 */
@Composable
private fun GlyphTool(
    glyph: String,
    weight: FontWeight = FontWeight.Medium,
    italic: Boolean = false,
    strike: Boolean = false,
    size: Dp,
    onClick: () -> Unit,
) {
    TeddIconButton(onClick = onClick, modifier = NoFocus, size = size) {
        Text(
            text = glyph,
            style = TeddType.label.copy(
                fontWeight = weight,
                fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
                fontSize = if (glyph.length > 1) 13.sp else 16.sp,
                textDecoration = if (strike) TextDecoration.LineThrough else null,
            ),
            color = TeddTokens.inkMuted,
        )
    }
}

@Composable
private fun Separator() {
    // A 1 dp by 20 dp vertical line with 3 dp of padding on each side, used to divide groups of
    // tools.
    Box(
        Modifier
            .padding(horizontal = 3.dp)
            .width(1.dp)
            .height(20.dp)
            .background(TeddTokens.line),
    )
}
