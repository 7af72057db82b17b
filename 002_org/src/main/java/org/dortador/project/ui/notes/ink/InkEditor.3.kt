package org.dortador.project.ui.notes.ink

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens

/**
 * Colors are packed ARGB Longs, and 0L is a marker for the theme ink color rather than a real
 * color, since as ARGB it would be fully transparent.
 */
private val InkColors = listOf(
    0L,          // ink (theme default)
    0xFFE86A7A, 0xFF3D7CD9, 0xFF2E9E67, 0xFFC8431F,
)

internal val PenWidths = listOf(3f, 5f, 9f)

internal val HighlighterWidths = listOf(12f, 18f, 26f)

@Composable
private fun InkTools(state: InkEditorState) {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = TeddSpace.S3, vertical = TeddSpace.S1),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.S1),
    ) {
        // Erasing overrides the tool highlight, so none of the tool buttons shows as active while
        // the eraser is on.
        ToolButton("edit", "Stylo", active = !state.erasing && state.tool == InkTool.Pen) {
            state.pick(InkTool.Pen)
        }
        ToolButton("highlight", "Surligneur", active = !state.erasing && state.tool == InkTool.Highlighter) {
            state.pick(InkTool.Highlighter)
        }
        ToolButton("eraser", "Gomme", active = state.erasing) {
            state.erasing = true
        }
        Divider()
        InkColors.forEach { c ->
            Box(
                modifier = Modifier.size(36.dp).clip(CircleShape)
                    .then(
                        if (!state.erasing && state.color == c)
                            Modifier.border(2.dp, TeddTokens.ink, CircleShape) else Modifier,
                    )
                    .tap { state.color = c; state.erasing = false },
                contentAlignment = Alignment.Center,
            ) {
                // The 0L marker has to be mapped to TeddTokens.ink here, because Color(0) would
                // draw an invisible swatch.
                Box(Modifier.size(22.dp).background(
                    if (c == 0L) TeddTokens.ink else Color(c.toInt()), CircleShape))
            }
        }
        if (state.tool == InkTool.Highlighter) {
            // yellow highlighter option
            Box(
                modifier = Modifier.size(36.dp).clip(CircleShape)
                    .then(
                        if (!state.erasing && state.color == 0xFFFFD60A)
                            Modifier.border(2.dp, TeddTokens.ink, CircleShape) else Modifier,
                    )
                    .tap { state.color = 0xFFFFD60A; state.erasing = false },
                contentAlignment = Alignment.Center,
            ) { Box(Modifier.size(22.dp).background(Color(0xFFFFD60A.toInt()), CircleShape)) }
        }
        Divider()
        (if (state.tool == InkTool.Pen) PenWidths else HighlighterWidths).forEachIndexed { i, w ->
            Box(
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(TeddTokens.RSm))
                    .background(if (!state.erasing && state.width == w) TeddTokens.limeSoft else Color.Transparent)
                    .tap { state.width = w; state.erasing = false },
                contentAlignment = Alignment.Center,
            ) {
                // The dot shows the width's position in the list, not the stroke size: 4, 8 and 12
                // dp for i = 0, 1, 2.
                Box(Modifier.size((4 + i * 4).dp).background(TeddTokens.inkMuted, CircleShape))
            }
        }
    }
}
