package org.dortador.project.ui.mindmap

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valriza.db.Note
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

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
        SectionHeader("Notes", onAdd)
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
    // Keyed on note.id, so typed text survives recomposition and resets only when the card shows a
    // different note. Later changes to this same note's title or body from outside are not picked
    // up here. A null title starts as an empty string.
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
        // The whole header row toggles open state, and the caller owns it through openIds.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TeddIcon(if (open) "chevron-down" else "chevron-right", size = 14.dp, tint = TeddTokens.inkMuted)
            // The collapsed header previews the local edit state rather than the stored note, so
            // unsaved typing shows at once. A blank title is passed as null.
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
            // Delete is offered only while the card is expanded.
            if (open) TeddIconButton(onClick = onDelete) {
                TeddIcon("trash", size = 14.dp, tint = TeddTokens.inkMuted)
            }
        }
        if (open) {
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
