package org.dortador.project.ui.mindmap

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valriza.db.Note
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * Picker panel body. It does not filter candidates by the query; the list is shown exactly as
 * passed in.
 */
@Composable
private fun NotePickerContent(
    candidates: List<Note>,
    already: Set<String>,
    onPick: (String) -> Unit,
    close: () -> Unit,
    model: MindMapModel,
    queryState: MutableState<String>,
) {
    // The text lives in the caller's queryState, so edits are written back to the caller.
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
        // Capped at 380dp so a long candidate list scrolls inside the panel instead of stretching
        // it.
        LazyColumn(
            modifier = Modifier.heightIn(max = 380.dp),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s1),
        ) {
            if (candidates.isEmpty()) item {}
            // Keyed by note id, so ids in candidates must be unique; Compose rejects duplicate
            // keys in a lazy list.
            items(candidates, key = { it.id }) { note ->
                NotePickerRow(note, already, onPick, close, model)
            }
        }
        TeddButton("Fermer", onClick = close, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Md)
    }
}
