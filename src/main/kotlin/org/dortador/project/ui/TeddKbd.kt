package org.dortador.project.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Keycap — ⌘ ↵ and shortcut hints. Two appearances:
 *  - on a filled surface (`onFill`): a quiet, non-surface cap outlined in `color`,
 *    so it doesn't read as a white tile.
 *  - on a neutral surface: a cap filled with the surface colour and outlined with the line colour. */
@Composable
fun TeddKbd(text: String, modifier: Modifier = Modifier, onFill: Boolean = false, color: Color = TeddTokens.inkMuted) {
    // The same shape is passed to background and border so the fill and the outline share corners.
    val shape = RoundedCornerShape(TeddTokens.rXs)
    // The caller's modifier comes first, so its spacing sits outside the cap. The 18dp minimum is
    // applied before padding, so it counts the padding and keeps one-glyph caps like ⌘ at least
    // 18dp wide.
    Box(
        modifier = modifier
            .then(if (onFill) Modifier else Modifier.background(TeddTokens.surface, shape))
            .border(1.dp, if (onFill) color.copy(alpha = 0.7f) else TeddTokens.line, shape)
            .defaultMinSize(minWidth = 18.dp)
            .padding(horizontal = 5.dp, vertical = 1.dp),
        contentAlignment = Alignment.Center,
    ) {
        // With `onFill`, text is 0.85 alpha, slightly stronger than the 0.7 outline.
        Text(
            text,
            color = if (onFill) color.copy(alpha = 0.85f) else color,
            maxLines = 1,
            style = TeddType.monoSm.copy(fontSize = 11.sp),
        )
    }
}
