/*
 * Draws a circular progress ring in Compose. A full-circle track arc sits underneath, and a filled
 * arc on top sweeps clockwise from twelve o'clock in proportion to the clamped percentage. An
 * optional label is centered over the ring and shows the number, plus a smaller caption when one
 * is given. Both text sizes scale with the ring diameter, and colors and fonts come from
 * TeddTokens and LocalTeddFonts.
 */
package org.dortador.project.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Progress ring. Pass [accent] to override the default lime color.
 */
@Composable
fun TeddRing(
    value: Int, // 0..100
    modifier: Modifier = Modifier,
    size: Dp = 64.dp,
    strokeWidth: Dp = 6.dp,
    accent: Color? = null,
    showLabel: Boolean = true,
    sub: String? = null,
) {
    // Clamping keeps the sweep within 0..360 degrees and the label within 0..100, so 150 draws a
    // full ring labelled 100.
    val v = value.coerceIn(0, 100)
    val color = accent ?: TeddTokens.limeStrong
    val brush = SolidColor(color)
    val track = TeddTokens.surfaceSunken
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.size(size)) {
            val s = strokeWidth.toPx()
            // The stroke is centered on the arc path, so insetting by its width keeps it inside
            // the canvas: a 64dp canvas with a 6dp stroke gives a 29dp radius.
            val radius = (this.size.minDimension - s) / 2f
            // Shifting by half the stroke centers the arc's bounding square in the canvas.
            val tl = Offset(s / 2f, s / 2f)
            val sz = Size(radius * 2f, radius * 2f)
            // Track
            drawArc(
                color = track,
                startAngle = -90f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = tl, size = sz,
                style = Stroke(width = s, cap = StrokeCap.Round),
            )
            // Filled
            if (v > 0) {
                // The sweep is 3.6 degrees per percent, so a value of 25 gives 90 degrees, a
                // quarter turn.
                drawArc(
                    brush = brush,
                    startAngle = -90f,
                    sweepAngle = 360f * v / 100f,
                    useCenter = false,
                    topLeft = tl, size = sz,
                    style = Stroke(width = s, cap = StrokeCap.Round),
                )
            }
        }
        if (showLabel) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                val fonts = LocalTeddFonts.current
                // Text scales from the ring size: the default 64dp gives a 17.92sp number and an
                // 8.32sp caption.
                Text(
                    text = "$v",
                    color = TeddTokens.ink,
                    fontSize = (size.value * 0.28f).sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = fonts.mono,
                    letterSpacing = (-0.5).sp,
                )
                // An empty string still adds a caption Text; only null omits it.
                if (sub != null) {
                    Text(
                        text = sub,
                        color = TeddTokens.inkMuted,
                        fontSize = (size.value * 0.13f).sp,
                    )
                }
            }
        }
    }
}
