package org.dortador.project.ui.mindmap

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.valriza.db.Note
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

@Composable
private fun SectionTitle(title: String, count: Int, action: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = TeddSpace.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A count of zero or less shows only the uppercased title. weight(1f) gives the text all
        // leftover width.
        Text(
            title.uppercase() + if (count > 0) " · $count" else "",
            color = TeddTokens.inkMuted,
            style = TeddType.overline,
            modifier = Modifier.weight(1f),
        )
        // Placed after the weighted title, so the action sits at the row's trailing edge.
        action()
    }
}

@Composable
private fun Hint(text: String) {
    Text(text, color = TeddTokens.inkSubtle, style = TeddType.caption)
}

// Uses the note's title if set, else its first non-blank body line cut to 60 chars.
fun noteTitle(note: Note): String = note.title?.takeIf { it.isNotBlank() } ?: note.body.lineSequence().firstOrNull { it.isNotBlank() }?.take(60) ?: "Note vide"
