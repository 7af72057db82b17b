package org.dortador.project.ui.notes.ink

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Shows the text read from a drawing; the Boolean passed to onPlace is true when it replaces the drawing.
@Composable
private fun ReadTextDialog(
    text: String,
    onPlace: (String, Boolean) -> Unit,
    onClose: () -> Unit,
) {
    val shape = RoundedCornerShape(TeddTokens.rLg)
    // Keyed on text, so a newly read text resets the field, while edits survive recomposition as
    // long as the read text stays the same.
    val value = remember(text) { mutableStateOf(text) }
    Column(
        modifier = Modifier
            .padding(TeddSpace.s4)
            .widthIn(max = 480.dp)
            .background(TeddTokens.surfaceOverlay, shape)
            .border(1.dp, TeddTokens.line, shape)
            .padding(TeddSpace.s5),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s3),
    ) {
        Text("Texte lu", color = TeddTokens.ink, style = TeddType.title2)
        // Decided from the read text, not the edited value, so a blank read shows only the message
        // and the close button.
        if (text.isBlank()) {
            Text(
                "Rien n'a pu être lu dans ce dessin.",
                color = TeddTokens.inkMuted, style = TeddType.body,
            )
        } else {
            val fieldStyle = TeddType.bodyLg.copy(color = TeddTokens.ink)
            BasicTextField(
                value = value.value,
                onValueChange = { value.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 96.dp)
                    .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
                    .border(1.dp, TeddTokens.lineStrong, RoundedCornerShape(TeddTokens.rSm))
                    .padding(TeddSpace.s3),
                textStyle = fieldStyle,
                cursorBrush = SolidColor(TeddTokens.ink),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Placing is offered only when something was read; this uses the same test as the
            // field above.
            if (text.isNotBlank()) {
                // Both placing buttons pass the edited value rather than the read text; false adds
                // below the drawing, true replaces it.
                TeddButton("Ajouter sous le dessin", { onPlace(value.value, false) }, kind = TeddButtonKind.Primary, size = TeddButtonSize.Sm)
                TeddButton("Remplacer le dessin", { onPlace(value.value, true) }, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm)
            }
            // Closing stays available in both cases and is the only way out when nothing was read.
            TeddButton("Fermer", onClose, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
        }
    }
}
