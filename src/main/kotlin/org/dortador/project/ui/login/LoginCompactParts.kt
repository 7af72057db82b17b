/*
 * Draws the compact login screen's pieces with Compose: a tappable biometric circle whose fill and
 * icon follow a LoginScanState, the canvas-drawn fingerprint and tick icons it shows, an error
 * banner and a single-colour heading text. PhoneBiometricCircle picks its background from the
 * state, then draws PhoneCheckMark on Success and PhoneFingerprint otherwise. Both icons scale
 * fixed-unit geometry to the smaller side of their canvas. Colours and the banner corner radius
 * come from TeddTokens.
 */
package org.dortador.project.ui.login

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddTokens

@Composable
internal fun PhoneBiometricCircle(state: LoginScanState, onTrigger: () -> Unit) {
    // The three flags are mutually exclusive; any other state, Idle included, falls to the else
    // branches below.
    val isScanning = state == LoginScanState.Scanning
    val isSuccess = state == LoginScanState.Success
    val isFailed = state == LoginScanState.Failed
    // The clip comes before the fill so every background stays inside the 140 dp circle. Taps fire
    // onTrigger only from Idle or Failed, so a retry works after failure while a running or
    // finished scan ignores taps. indication = null shows no press feedback.
    Box(
        modifier = Modifier
            .size(140.dp)
            .clip(CircleShape)
            .then(
                when {
                    isSuccess -> Modifier.background(SolidColor(TeddTokens.success))
                    isFailed -> Modifier.background(SolidColor(TeddTokens.danger))
                    // Both gradient stops are the same colour, so the scanning fill renders as
                    // solid limeStrong.
                    isScanning -> Modifier.background(
                        Brush.radialGradient(listOf(TeddTokens.limeStrong, TeddTokens.limeStrong)),
                    )
                    else -> Modifier
                        .background(TeddTokens.limeStrong.copy(alpha = 0.10f))
                        .border(2.dp, TeddTokens.limeStrong.copy(alpha = 0.25f), CircleShape)
                },
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = state == LoginScanState.Idle || isFailed,
                onClick = onTrigger,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // On Success the fingerprint is replaced by a 56 dp onAction tick drawn over the success
        // fill.
        if (isSuccess) {
            PhoneCheckMark(size = 56.dp, color = TeddTokens.onAction)
        } else {
            PhoneFingerprint(
                size = 64.dp,
                color = when {
                    // A filled background (scanning or failed) needs onAction for contrast. Idle
                    // sits on translucent lime, so it uses solid lime.
                    isScanning || isFailed -> TeddTokens.onAction
                    else -> TeddTokens.limeStrong
                },
            )
        }
    }
}

@Composable
internal fun PhoneFingerprint(size: Dp, color: Color) {
    Canvas(modifier = Modifier.size(size)) {
        // this.size is the canvas size in pixels and shadows the dp size parameter; minDimension
        // keeps the drawing proportional.
        val w = this.size.minDimension
        // Coordinates are in a 60-unit box scaled to the smaller side. At 64 px, scale is about
        // 1.07 and the stroke is about 1.9 px.
        val scale = w / 60f
        // The stroke scales with the icon, unlike PhoneCheckMark, whose stroke stays 3 dp at any
        // size.
        val stroke = 1.8f * scale
        // The outer ridge, radius 22, spans x 8 to 52 and tops out at y 14. Lowering the centre to
        // 36 keeps the open-bottomed arcs roughly centred in the box.
        val cx = 30f * scale; val cy = 36f * scale
        // t is the radius in pixels, and the bounding square of side 2t is centred on (cx, cy), so
        // every arc shares that centre.
        fun arc(r: Float, sw: Float) {
            val t = r * scale
            // 270 degrees is straight up in Compose's clockwise angles, so starting at 270 - sw/2
            // centres each arc on the top. For sw = 200 it runs from 170 to 370 degrees.
            drawArc(
                color = color,
                startAngle = 180f - (sw / 2f - 90f),
                sweepAngle = sw,
                useCenter = false,
                topLeft = Offset(cx - t, cy - t),
                size = Size(t * 2, t * 2),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
        // The arcs shrink by 4 units of radius and 20 degrees of sweep each step, giving
        // concentric ridges around (30, 36).
        arc(22f, 200f); arc(18f, 180f); arc(14f, 160f)
        // The innermost arc, radius 6 with a 120-degree sweep, runs from 210 to 330 degrees.
        arc(10f, 140f); arc(6f, 120f)
    }
}

@Composable
internal fun PhoneCheckMark(size: Dp, color: Color) {
    Canvas(modifier = Modifier.size(size)) {
        val w = this.size.minDimension
        // The tick uses a 24-unit box, with points (5,12) to (9,16) to (19,6).
        val s = w / 24f
        // The two segments share (9,16), so their round caps join them into one bent stroke.
        drawLine(color, Offset(5f * s, 12f * s), Offset(9f * s, 16f * s),
            strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
        drawLine(color, Offset(9f * s, 16f * s), Offset(19f * s, 6f * s),
            strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
    }
}

@Composable
internal fun PhoneErrorBanner(message: String, modifier: Modifier = Modifier) {
    // Clip and border use the same rSm shape so the fill and outline corners match. Padding comes
    // last, so it sits inside the border.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TeddTokens.rSm))
            .background(TeddTokens.dangerSoft)
            .border(1.dp, TeddTokens.danger.copy(alpha = 0.3f), RoundedCornerShape(TeddTokens.rSm))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An 8 dp danger dot is the leading marker, centred against the text by the row's vertical
        // alignment.
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(TeddTokens.danger),
        )
        // The message is shown as given with no line limit, so long text wraps and the banner
        // grows taller.
        Text(
            text = message,
            color = TeddTokens.danger,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * fontSize is required, while weight and letter spacing default to normal and zero. All four
 * settings go through one TextStyle.
 */
@Composable
internal fun PhoneGradientText(
    text: String,
    fontSize: TextUnit,
    fontWeight: FontWeight = FontWeight.Normal,
    letterSpacing: TextUnit = 0.sp,
) {
    // Plain foreground-coloured text.
    Text(
        text = text,
        style = TextStyle(
            color = TeddTokens.ink,
            fontSize = fontSize,
            fontWeight = fontWeight,
            letterSpacing = letterSpacing,
        ),
    )
}
