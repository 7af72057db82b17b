package org.dortador.project.ui.notes.ink

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddSize
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens

@Composable
private fun InkPage(state: InkEditorState, budget: Int, modifier: Modifier) {
    // The cache survives recomposition but is dropped when InkPage leaves the composition.
    val cache = remember { InkPathCache() }
    val ink = TeddTokens.ink
    BoxWithConstraints(modifier) {
        // the page never grows wider than the reading measure plus a margin
        val pageWidth = minOf(maxWidth, TeddSize.measure + 160.dp)
        Box(
            Modifier
                .padding(horizontal = TeddSpace.s2, vertical = TeddSpace.s4)
                .widthIn(max = pageWidth)
                .fillMaxWidth()
        ) {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // ink coordinates are in thousandths of the page width
                val scale = constraints.maxWidth / 1000f
                // The drawing height uses the same thousandths of width, so the canvas keeps its
                // aspect ratio; a height of 1500 on a 360 dp page gives 540 dp.
                val heightDp = maxWidth * (state.drawing.height / 1000f)
                Canvas(
                    Modifier
                        .fillMaxWidth()
                        .height(heightDp)
                        .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rMd))
                        .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rMd))
                        .inkInput(state, scale, budget)
                ) {
                    val strokes = state.drawing.strokes
                    cache.retain(strokes)
                    for (s in strokes) {
                        drawStroke(s, cache.pathOf(s, scale), scale, ink)
                    }
                    // the stroke still under the pen is drawn uncached until it commits
                    if (state.live.isNotEmpty() && !state.erasing) {
                        // toList takes a copy of the live points, so this stroke is drawn from a
                        // fixed list.
                        val pending = InkStroke(state.tool, state.color, state.width, state.live.toList())
                        drawStroke(pending, buildPath(pending, scale), scale, ink)
                    }
                }
            }
        }
    }
}
