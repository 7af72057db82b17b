package org.dortador.project.ui.objectives

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.dp

/**
 * Draws one ladder track: month gridlines, the bar with its progress fill, a dashed outline
 * for undated bars and the today marker.
 */
private fun DrawScope.drawLadderTrack(
    track: Color, ladder: Ladder, bar: LadderBar, reveal: Float,
    tint: Color, today: Color, grid: Color,
) {
    val w = size.width; val h = size.height
    // Half the height as corner radius gives the track and bars fully rounded ends.
    val r = CornerRadius(h / 2f, h / 2f)
    drawRoundRect(track, cornerRadius = r)
    // Month gridlines, faint (skip the edges).
    ladder.ticks.forEach { t ->
        val x = ladder.fraction(t.day) * w
        if (x > 1f && x < w - 1f) {
            drawLine(grid, Offset(x, 0f), Offset(x, h), strokeWidth = 1.dp.toPx())
        }
    }
    // Bars are at least 1.2 times the track height wide, but never wider than the track.
    val minW = (h * 1.2f).coerceAtMost(w)
    var sx = ladder.fraction(bar.start) * w
    // The bar width is the span, raised to at least minW; with h = 20 a bar is at least 24 wide.
    val full = (ladder.fraction(bar.end, end = true) * w - sx).coerceAtLeast(minW)
    // Shift a bar that would overflow the right edge back inside the track.
    if (sx + full > w) sx = w - full
    // Reveal scales the width from the left edge sx, so the bar grows rightwards.
    val bw = full * reveal
    if (bw > 0.5f) {
        val start = Offset(sx, 0f)
        val size = Size(bw, h)
        if (bar.undated) {
            drawRoundRect(tint.copy(alpha = 0.10f), topLeft = start, size = size, cornerRadius = r)
        } else {
            drawRoundRect(tint.copy(alpha = 0.26f), topLeft = start, size = size, cornerRadius = r)
        }
        if (bar.progress > 0) {
            val path = Path()
            path.addRoundRect(RoundRect(sx, 0f, sx + bw, h, r))
            // Clipping to the bar's rounded shape keeps the square-edged fill inside the rounded
            // ends.
            clipPath(path) {
                // Progress is a percentage; with progress 40 and bw 200 the fill is 80 wide.
                drawRect(tint.copy(alpha = if (bar.undated) 0.55f else 1f),
                    topLeft = start,
                    size = Size(bw * bar.progress / 100f, h))
            }
        }
        if (bar.undated) {
            // The outline is inset by half its 1dp stroke so the stroke stays inside the bar.
            drawRoundRect(
                tint.copy(alpha = 0.7f), topLeft = Offset(sx + 0.5f.dp.toPx(), 0.5f.dp.toPx()),
                size = Size((bw - 1.dp.toPx()).coerceAtLeast(0f), h - 1.dp.toPx()),
                cornerRadius = r, style = Stroke(1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(4.dp.toPx(), 3.dp.toPx()))),
            )
        }
    }
    if (ladder.todayInRange) {
        // Adding 0.5 centres the marker in today's day; with start 0, today 9, days 30 and w 300,
        // tx is 95.
        val tx = (ladder.today - ladder.start + 0.5f) / ladder.days.toFloat() * w
        drawLine(today, Offset(tx, -2.dp.toPx()), Offset(tx, h + 2.dp.toPx()), strokeWidth = 1.5f.dp.toPx())
    }
}
