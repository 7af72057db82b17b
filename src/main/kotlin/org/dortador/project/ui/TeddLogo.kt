/*
 * Draws a square logo on a Canvas by laying out every shape in a fixed 200-unit design space and
 * scaling it to the canvas. Behind everything sits a gradient rounded square, then a faint white
 * ring, then a gradient arc over that ring, then a white T made of two rounded bars. Later draws
 * paint over earlier ones, so this order sets the layering.
 */
package org.dortador.project.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
public fun TeddLogo(size: Dp = 28.dp, modifier: Modifier = Modifier) {
    val gradient = TeddTokens.logoGradient
    val arcGradient = TeddTokens.logoArcGradient
    Canvas(modifier.size(size)) {
        // Scaling by the smaller side keeps the drawing square and inside a non-square canvas; for
        // example, a 56 px side gives scale 0.28, so the 180-unit background is 50.4 px wide and
        // starts 2.8 px in.
        val s = this.size.minDimension
        val scale = s / 200f
        fun dp(v: Float) = v * scale

        // Rounded square background
        drawRoundRect(
            brush = gradient,
            topLeft = Offset(dp(10f), dp(10f)),
            size = Size(dp(180f), dp(180f)),
            cornerRadius = CornerRadius(dp(44f)),
        )

        // Subtle track ring
        val center = Offset(dp(100f), dp(100f))
        // A radius of 55 plus half the 10-unit stroke reaches 60 units from the centre, so the
        // ring stays inside the 10 to 190 background.
        val arcR = dp(55f)
        val stroke = dp(10f)
        drawCircle(
            color = Color.White.copy(alpha = 0.22f),
            radius = arcR,
            center = center,
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )

        // Partial progress arc starting at the top
        drawArc(
            brush = arcGradient,
            startAngle = -90f,
            sweepAngle = 270.52023f,
            useCenter = false,
            topLeft = Offset(center.x - arcR, center.y - arcR),
            size = Size(arcR * 2, arcR * 2),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )

        // T mark: horizontal bar x=60 y=70 w=80 h=16 r=8
        drawRoundRect(
            color = Color.White,
            topLeft = Offset(dp(60f), dp(70f)),
            size = Size(dp(80f), dp(16f)),
            cornerRadius = CornerRadius(dp(8f)),
        )
        // Vertical stem x=92 y=70 w=16 h=65 r=8
        drawRoundRect(
            color = Color.White,
            topLeft = Offset(dp(92f), dp(70f)),
            size = Size(dp(16f), dp(65f)),
            cornerRadius = CornerRadius(dp(8f)),
        )
    }
}
