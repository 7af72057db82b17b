/*
 * Runs a one-minute exercise break in a full-screen dialog. The user picks an exercise, starts a
 * countdown, then reports how many seconds were done and what share of the minute that was. Three
 * remembered values drive everything: the chosen exercise, whether the countdown has started, and
 * the seconds left. The texts, colours and buttons are all derived from these values, so the
 * screen moves from picker to countdown to finished with no other state. Results leave only
 * through the onDone and onDismiss callbacks.
 */
package org.dortador.project.ui.focus

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddConsigne
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * Countdown length in seconds, which is also the divisor for the intensity reported on an early
 * stop.
 */
const val BDNF_SECONDS = 60

// Pause active d'une minute : choix d'un exercice, compte à rebours, puis report de l'effort fait.
val BDNF_EXERCISES: List<String> = listOf("Planche", "Montées de genoux", "Squats", "Pompes", "Corde à sauter")

/**
 * onDone receives the exercise name, the seconds done and a ratio from 0.0 to 1.0. onDismiss
 * serves both as the dialog's dismiss request and as the "Pas maintenant" button, so it can also
 * fire mid-countdown.
 */
@Composable
fun BdnfPauseDialog(
    onDone: (exercise: String, durationS: Int, intensity: Double) -> Unit,
    onDismiss: () -> Unit,
) {
    // Defaults to the first entry, so starting without tapping a chip reports "Planche".
    var exercise by remember { mutableStateOf(BDNF_EXERCISES.first()) }
    var started by remember { mutableStateOf(false) }
    var remaining by remember { mutableStateOf(BDNF_SECONDS) }

    // Keyed on started, so the effect reruns only when that flag changes. While it is false the
    // effect returns at once. Nothing sets started back to false, so the countdown is never
    // restarted. The loop re-reads remaining on each pass and stops after 60 ticks. Leaving
    // composition cancels the coroutine inside delay.
    LaunchedEffect(started) {
        if (!started) return@LaunchedEffect
        while (remaining > 0) {
            delay(1000)
            remaining--
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        TeddConsigne(
            eyebrow = if (started) "Pause active · $exercise" else "Pause active · une minute",
            text = when {
                // The branches are checked in order: not started, still counting, then finished.
                !started -> "Une minute d'effort maintenant, et ce que tu viens d'apprendre tiendra mieux."
                remaining > 0 -> "Tiens l'effort. Respire par le nez, sans bloquer."
                else -> "C'est fini. Laisse le souffle revenir avant de repartir."
            },
            modifier = Modifier.fillMaxSize(),
        ) {
            if (!started) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    BDNF_EXERCISES.forEach { e ->
                        val on = exercise == e
                        // The selected chip gets a limeStrong background with onAction text; the
                        // others get surfaceSunken with ink text.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(TeddTokens.rFull))
                                .background(
                                    if (on) TeddTokens.limeStrong else TeddTokens.surfaceSunken,
                                    RoundedCornerShape(TeddTokens.rFull)
                                )
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                ) { exercise = e }
                                .padding(horizontal = 12.dp, vertical = 7.dp),
                        ) {
                            Text(
                                e,
                                fontSize = 12.5.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = if (on) TeddTokens.onAction else TeddTokens.ink,
                            )
                        }
                    }
                }
                TeddButton(
                    text = "Commencer",
                    onClick = { started = true },
                    kind = TeddButtonKind.Primary,
                    size = TeddButtonSize.Lg,
                    modifier = Modifier.fillMaxWidth(),
                )
                TeddButton(text = "Pas maintenant", onClick = onDismiss, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Md)
            } else {
                // The circle shows the remaining seconds on limeSoft and switches to a check mark
                // on successSoft once remaining reaches 0.
                Box(
                    modifier = Modifier
                        .size(150.dp)
                        .clip(CircleShape)
                        .background(if (remaining > 0) TeddTokens.limeSoft else TeddTokens.successSoft, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = if (remaining > 0) "$remaining" else "✓",
                        style = TeddType.numeral.copy(fontSize = 44.sp, lineHeight = 50.sp),
                        color = if (remaining > 0) TeddTokens.limeStrong else TeddTokens.success,
                    )
                }
                // While counting, only the early-stop button is offered.
                if (remaining > 0) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Reports the elapsed seconds. For example, stopping with 45 left gives
                        // done = 15 and intensity 15 / 60 = 0.25. Stopping before the first tick
                        // gives 0 and 0.0.
                        TeddButton(
                            text = "J'arrête là",
                            onClick = {
                                val done = BDNF_SECONDS - remaining
                                onDone(exercise, done, done.toDouble() / BDNF_SECONDS)
                            },
                            kind = TeddButtonKind.Secondary,
                            size = TeddButtonSize.Md,
                        )
                    }
                } else {
                    // Reached only after remaining hits 0. It reports the full 60 seconds at
                    // intensity 1.0 and does not read remaining.
                    TeddButton(
                        text = "Enregistrer la pause",
                        onClick = { onDone(exercise, BDNF_SECONDS, 1.0) },
                        kind = TeddButtonKind.Primary,
                        size = TeddButtonSize.Lg,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}
