/*
 * Shows a transient message from a TeddSnackbarState as an animated pill at the bottom centre of
 * the available space and schedules its dismissal. The state is remembered once per composition,
 * and the host reads its message, key and durationMs. The pill is visible while message is
 * non-null, and the host calls clear once durationMs has passed.
 */
package org.dortador.project.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Lightweight in-app toast / snackbar state for transient user feedback. */
@Composable
fun rememberTeddSnackbarState(): TeddSnackbarState = remember { TeddSnackbarState() }

/** Pill that floats near the bottom over the content and clears itself after the state's duration. */
@Composable
fun TeddSnackbarHost(state: TeddSnackbarState, modifier: Modifier = Modifier) {
    // A change of state.key cancels any running countdown and starts a new one, so every key gets
    // a full duration.
    LaunchedEffect(state.key) {
        // If message is null when the effect starts, no dismissal is scheduled; durationMs is in
        // milliseconds.
        if (state.message != null) { delay(state.durationMs); state.clear() }
    }
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // The lambda gets the content's full height, so the pill slides by half its height: in
        // over 200 ms, out over 180 ms.
        AnimatedVisibility(
            visible = state.message != null,
            enter = fadeIn(tween(200)) + slideInVertically(tween(200)) { it / 2 },
            exit = fadeOut(tween(180)) + slideOutVertically(tween(180)) { it / 2 },
        ) {
            // The outer padding keeps the pill 24 dp from the sides and 28 dp from the bottom; the
            // inner padding sits around the text.
            Box(
                Modifier
                    .padding(start = 24.dp, end = 24.dp, bottom = 28.dp)
                    .clip(RoundedCornerShape(TeddTokens.RSm))
                    .background(TeddTokens.ink, RoundedCornerShape(TeddTokens.RSm))
                    .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.RSm))
                    .padding(horizontal = 18.dp, vertical = 12.dp),
            ) {
                // orEmpty turns a null message into an empty string, because Text needs a non-null
                // value.
                Text(
                    state.message.orEmpty(),
                    color = TeddTokens.bg,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
