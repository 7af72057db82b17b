/*
 * Draws one note-picker row for the note at a given index: an icon, the note's title on one line,
 * and its notebook name. A note whose id is in alreadyTaken gets a sunken background and a check
 * icon, and its row can't be clicked. Clicking any other row passes the note's id to onPick and
 * then calls close.
 */
package org.dortador.project.ui.mindmap

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valriza.db.Note
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

internal class NotePickerItemContent(
    private val items: List<Note>,
    private val alreadyTaken: Set<String>,
    private val onPick: Function1<String, Unit>,
    private val close: Function0<Unit>,
    private val model: MindMapModel,
) {

    // A plain member rather than a composable function supertype: the lazy list calls it from its
    // own item lambda (a class can't stand in for a composable lambda at run time).
    @Composable
    fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must lie within items; any other index throws.
        val note = items[index]
        val taken = alreadyTaken.contains(note.id)
        // Keyed on onPick, note and close, so the click lambda is rebuilt only when one of them
        // changes; onPick always runs before close.
        val pick = remember(onPick, note, close) {
            { onPick(note.id); close() }
        }
        // Background and clickable come before padding, so the fill and the click area both cover
        // the padded space.
        Row(modifier = Modifier
            .fillMaxWidth()
            .background(if (taken) TeddTokens.surfaceSunken else TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
            .clickable(enabled = !taken, onClick = pick)
            .padding(horizontal = TeddSpace.s3, vertical = TeddSpace.s2),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        ) {
            TeddIcon(name = if (taken) "check"
                            else "notes", size = 14.dp,
                tint = if (taken) TeddTokens.success else TeddTokens.modNotes)
            // Weight 1f gives the text the width left after the icon, so a long title ellipsizes
            // instead of widening the row.
            Column(modifier = Modifier
                    .weight(1f)) {
                Text(noteTitle(note),
                    style = TeddType.bodyStrong,
                    color = TeddTokens.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                // A null from bookName for the parent id shows the fixed label instead.
                Text(model.bookName(note.parent_id) ?: "Sans carnet",
                    style = TeddType.caption,
                    color = TeddTokens.inkMuted)
            }
        }
    }
}
