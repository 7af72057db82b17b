/*
 * A watch-sized lock screen that fakes a fingerprint unlock: a tap moves a three-value state from
 * Idle to Scanning, and a keyed effect waits, sets Success, waits again and then calls the
 * caller's callback. LoginScreenWatch owns the only state and passes it read-only to the ring, the
 * button and the labels, which each choose colors or text from it. The ring pulses only while
 * scanning and adds a translucent halo on success. The fingerprint icon is three arcs laid out on
 * a 60-unit grid and scaled to its canvas.
 */
package org.dortador.project.ui.login

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.dortador.project.ui.TeddLogo
import org.dortador.project.ui.TeddTokens

@Composable
fun LoginScreenWatch(
    onLoginSuccess: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The shown code moves the state only forward, from Idle to Scanning on tap and from Scanning
    // to Success in the effect; nothing here resets it to Idle.
    var scanState by remember { mutableStateOf(WatchScanState.Idle) }

    // Simulate scan + success → navigate
    LaunchedEffect(scanState) {
        // The timed sequence runs when the key is Scanning, then continues under the Success key.
        // Launches keyed on Idle do nothing.
        if (scanState == WatchScanState.Scanning) {
            // If the screen leaves composition during either delay, the keyed coroutine is
            // cancelled and onLoginSuccess is not called.
            delay(1200L)
            // Changing the key relaunches the effect, so the Success branch below runs in a new
            // coroutine.
            scanState = WatchScanState.Success
        } else if (scanState == WatchScanState.Success) {
            delay(700L)
            // From the tap to this call takes about 1200 + 700 = 1900 ms.
            onLoginSuccess()
        }
    }

    // The Box stacks its children, so the full-size ring sits behind the centered column; the
    // background fades from translucent lime at the center to a dark edge.
    Box(
        modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    listOf(
                        TeddTokens.limeStrong.copy(alpha = 0.18f),
                        Color(0xFF0B0D14),
                    ),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // WatchRing is composed first so it is drawn beneath the logo, labels and button.
        WatchRing(scanState)
        Column(
            Modifier.padding(36.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TeddLogo(size = 36.dp)
            Text(
                text = if (scanState == WatchScanState.Success) "DÉVERROUILLÉ" else "DORTADOR VERROUILLÉ",
                color = if (scanState == WatchScanState.Success) TeddTokens.success else TeddTokens.onAction.copy(alpha = 0.85f),
                fontSize = 10.5.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.8.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            WatchFingerprintButton(
                state = scanState,
                onTap = {
                    if (scanState == WatchScanState.Idle) {
                        // This Idle check repeats the button's enabled flag, so a tap during
                        // Scanning or Success cannot restart the sequence.
                        scanState = WatchScanState.Scanning
                    }
                },
            )
            // The when has no else branch, so it must cover every WatchScanState value.
            Text(
                text = when (scanState) {
                    WatchScanState.Idle -> "Tape pour déverrouiller"
                    WatchScanState.Scanning -> "Lecture…"
                    WatchScanState.Success -> "Bienvenue"
                },
                color = TeddTokens.onAction.copy(alpha = 0.7f),
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun WatchRing(state: WatchScanState) {
    // The transition runs in every state; its value is used only in the Scanning branch below.
    val infinite = rememberInfiniteTransition(label = "ring")
    val pulse by infinite.animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(tween(1500, easing = LinearEasing), RepeatMode.Reverse),
        label = "ring-pulse",
    )
    // Theme colors are read here, outside the non-composable draw lambda
    val successColor = TeddTokens.success
    val primaryColor = TeddTokens.limeStrong
    val successHalo = successColor.copy(alpha = 0.25f)

    Canvas(Modifier.fillMaxSize()) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // The radius is half the smaller side minus an 8 px inset; a 200×180 px canvas gives r =
        // 82.
        val r = size.minDimension / 2f - 8f
        val stroke = 4.dp.toPx()
        val color = when (state) {
            WatchScanState.Success -> successColor
            // Alpha ranges from 0.6 to 1.0 as pulse rises over 1500 ms and falls back in Reverse
            // mode; pulse 0.5 gives 0.8.
            WatchScanState.Scanning -> primaryColor.copy(alpha = 0.6f + pulse * 0.4f)
            WatchScanState.Idle -> primaryColor.copy(alpha = 0.5f)
        }
        // A 360° sweep that starts at -90° draws a full circle beginning at the top.
        drawArc(
            color = color,
            startAngle = -90f,
            sweepAngle = 360f,
            useCenter = false,
            topLeft = Offset(cx - r, cy - r),
            size = Size(r * 2f, r * 2f),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        if (state == WatchScanState.Success) {
            // The halo is the same circle drawn over the ring at 2.5× the stroke width, or 10 dp,
            // at 25% alpha.
            drawArc(
                color = successHalo,
                startAngle = -90f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(cx - r, cy - r),
                size = Size(r * 2f, r * 2f),
                style = Stroke(width = stroke * 2.5f, cap = StrokeCap.Round),
            )
        }
    }
}

@Composable
private fun WatchFingerprintButton(
    state: WatchScanState,
    onTap: () -> Unit,
) {
    // Clipping before the background keeps the fill circular; the click has no ripple indication
    // and is enabled only in Idle.
    Box(
        Modifier
            .size(72.dp)
            .clip(CircleShape)
            .then(
                when (state) {
                    WatchScanState.Success -> Modifier.background(SolidColor(TeddTokens.success))
                    WatchScanState.Scanning -> Modifier.background(
                        Brush.radialGradient(listOf(TeddTokens.limeStrong, TeddTokens.limeStrong)),
                    )
                    WatchScanState.Idle -> Modifier
                        .background(TeddTokens.onAction.copy(alpha = 0.08f))
                        .border(1.5.dp, TeddTokens.onAction.copy(alpha = 0.25f), CircleShape)
                },
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = state == WatchScanState.Idle,
                onClick = onTap,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 36 dp, half the 72 dp button, and keeps one color in every state.
        WatchFingerprint(size = 36.dp, color = TeddTokens.onAction)
    }
}

@Composable
private fun WatchFingerprint(size: Dp, color: Color) {
    Canvas(Modifier.size(size)) {
        val s = this.size.minDimension
        // Design units are mapped to pixels through sx, so a 72 px canvas gives sx = 1.2 and the
        // outer 20-unit radius becomes 24 px.
        val sx = s / 60f
        val stroke = 1.8f * sx
        val cx = 30f * sx
        // The center sits at 36 units, below the middle of the 60-unit grid, so the upward-opening
        // arcs stay inside the canvas.
        val cy = 36f * sx
        // Each pair is a radius and a sweep; the smaller arcs cover narrower angles, which nests
        // them like ridges.
        listOf(20f to 180f, 14f to 160f, 8f to 140f).forEach { (r, sweep) ->
            val radiusPx = r * sx
            // This simplifies to 270 − sweep/2, which centers each arc on 270°, the top in
            // Compose's clockwise angles; a sweep of 160 runs from 190° to 350°.
            val startDeg = 180f - (sweep / 2f - 90f)
            drawArc(
                color = color,
                startAngle = startDeg,
                sweepAngle = sweep,
                useCenter = false,
                topLeft = Offset(cx - radiusPx, cy - radiusPx),
                size = Size(radiusPx * 2f, radiusPx * 2f),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
    }
}
