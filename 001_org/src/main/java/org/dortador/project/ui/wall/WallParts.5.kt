package org.dortador.project.ui.wall

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Search field: a bordered row with a search icon, an editable text field and a clear
// button that appears once the query is not empty.
@Composable
fun WallSearchField(
    query: String,
    onQuery: (String) -> Unit,
    modifier: Modifier = Modifier,
    autoFocus: Boolean = false,
    placeholder: String = "Rechercher sur le mur",
) {
    val shape = RoundedCornerShape(TeddTokens.rSm)
    val focus = remember { FocusRequester() }
    // Keyed on Unit, the focus request runs once when the effect enters composition, not on every
    // recomposition. It runs after the field is attached to the requester.
    if (autoFocus) LaunchedEffect(Unit) { focus.requestFocus() }
    Row(
        modifier
            .height(38.dp)
            .background(TeddTokens.surface, shape)
            .border(1.dp, TeddTokens.line, shape)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeddIcon("search", size = 16.dp, tint = TeddTokens.inkSubtle)
        // The field shows only the query passed back in, so a caller that ignores onQuery leaves
        // typing with no visible effect.
        BasicTextField(
            value = query,
            onValueChange = onQuery,
            singleLine = true,
            textStyle = TeddType.body.copy(color = TeddTokens.ink),
            cursorBrush = SolidColor(TeddTokens.ink),
            modifier = Modifier.weight(1f).focusRequester(focus),
            decorationBox = { inner ->
                Box(Modifier.fillMaxWidth()) {
                    if (query.isEmpty()) Text(placeholder, style = TeddType.body, color = TeddTokens.inkSubtle)
                    // inner() must still be called while the placeholder shows, or the field would
                    // have no cursor or input area.
                    inner()
                }
            },
        )
        // Clearing sends an empty query, which removes this button on the next recomposition.
        if (query.isNotEmpty()) {
            // indication = null turns off the press ripple on the clear icon.
            val ci = remember { MutableInteractionSource() }
            TeddIcon(
                "x", size = 14.dp, tint = TeddTokens.inkMuted,
                modifier = Modifier.clickable(interactionSource = ci, indication = null) { onQuery("") },
            )
        }
    }
}
