/*
 * Fixes the icon name, size, colour token and sometimes the stroke width for small Compose icons,
 * so a caller only picks a function by name. Every function forwards to TeddIcon with a TeddTokens
 * colour, and one also wraps it in a rotated Box. Keeping these values here means one change
 * updates every use.
 */
package org.dortador.project.ui.objectives

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

@Composable
fun PlusIconInkMuted16() {
    TeddIcon("plus", size = 16.dp, color = TeddTokens.inkMuted)
}

@Composable
fun PlusIconOnAction14() {
    // Sets an explicit stroke width, where the muted and subtle variants keep TeddIcon's default.
    TeddIcon("plus", size = 14.dp, color = TeddTokens.onAction, strokeWidth = 2.2.dp)
}

@Composable
fun EditIconInkMuted14() {
    TeddIcon("edit", size = 14.dp, color = TeddTokens.inkMuted)
}

@Composable
fun TrashIconInkMuted14() {
    TeddIcon("trash", size = 14.dp, color = TeddTokens.inkMuted)
}

@Composable
fun TrashIconInkSubtle12() {
    TeddIcon("trash", size = 12.dp, color = TeddTokens.inkSubtle)
}

@Composable
fun CheckIconLimeStrong13() {
    TeddIcon("check", size = 13.dp, color = TeddTokens.limeStrong, strokeWidth = 2.5.dp)
}

// A plus icon turned by 45 degrees, drawn as a cross.
@Composable
fun RotatedPlusIconInkMuted13() {
    // Rotation is a draw transform, so layout still reserves the icon's 13dp square and the turned
    // glyph does not shift its neighbours.
    Box(modifier = Modifier.rotate(45f)) {
        TeddIcon("plus", size = 13.dp, color = TeddTokens.inkMuted, strokeWidth = 2.dp)
    }
}

@Composable
fun EditIconInkSubtle11() {
    // The 11dp edit and trash pair uses the subtle tone.
    TeddIcon("edit", size = 11.dp, color = TeddTokens.inkSubtle)
}

@Composable
fun TrashIconInkSubtle11() {
    TeddIcon("trash", size = 11.dp, color = TeddTokens.inkSubtle)
}

@Composable
fun EditIconInkMuted12() {
    TeddIcon("edit", size = 12.dp, color = TeddTokens.inkMuted)
}

@Composable
fun TrashIconInkMuted12() {
    TeddIcon("trash", size = 12.dp, color = TeddTokens.inkMuted)
}

@Composable
fun EditIconInkMuted13() {
    TeddIcon("edit", size = 13.dp, color = TeddTokens.inkMuted)
}

@Composable
fun TrashIconInkMuted13() {
    TeddIcon("trash", size = 13.dp, color = TeddTokens.inkMuted)
}
