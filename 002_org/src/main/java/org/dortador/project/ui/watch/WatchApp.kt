package org.dortador.project.ui.watch

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.focus.FocusModel
import org.dortador.project.ui.focus.FocusTimerController

// Timer screen: progress ring behind the current label, countdown, timer controls and open-task count.
@Composable
private fun TimerFace(model: FocusModel, contentPadding: Dp, screenHeight: Dp, openTasks: Int) {
    val progress = model.timerProgress
    val line = TeddTokens.line
    val lime = TeddTokens.lime

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(screenHeight),
        contentAlignment = Alignment.Center,
    ) {
        // Box stacks children in order, so the ring drawn here sits behind the text column; the
        // 5dp inset keeps its stroke inside the screen edge.
        Canvas(modifier = Modifier.fillMaxSize().padding(5.dp)) {
            drawTimerRing(line, model, lime, progress, this)
        }
        Column(
            modifier = Modifier.padding(horizontal = contentPadding),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val timerItemId by FocusTimerController.itemId.collectAsState()
            // A null or unmatched controller id leaves session null, so an active timer then shows
            // "Course libre" instead of a task title.
            val session = model.items.firstOrNull { it.id == timerItemId }
            val sessionTitle = session?.let { model.resolveMeta(it).title }
            // Idle always reads "Focus", even if a task is still selected.
            val modeLabel = when {
                !model.timerActive -> "Focus"
                else -> sessionTitle ?: "Course libre"
            }
            Text(
                text = modeLabel,
                color = TeddTokens.inkMuted,
                style = TeddType.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Running timers show the remaining time through clock; idle ones show the configured
            // length, e.g. "25 min".
            val timeLabel = if (model.timerActive) clock(model.timerRemainingSec) else "${model.timerMinutes} min"
            Text(
                text = timeLabel,
                color = if (model.timerPaused) TeddTokens.inkMuted else TeddTokens.ink,
                style = TeddType.timer.copy(fontSize = 42.sp, lineHeight = 44.sp),
            )
            // The device name shows only while the timer runs; a leftover remoteTimerDevice is
            // ignored once it stops.
            val cloudDevice = if (model.timerActive) model.remoteTimerDevice else null
            if (cloudDevice != null) {
                Text(
                    text = "sur $cloudDevice",
                    color = TeddTokens.inkSubtle,
                    style = TeddType.caption,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.height(2.dp))
            // Idle offers only Start; a running timer swaps in Pause/Resume plus Stop.
            if (!model.timerActive) {
                RoundAction("play", "Démarrer", filled = true) { model.startTimer() }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    RoundAction(
                        icon = if (model.timerPaused) "play" else "pause",
                        label = if (model.timerPaused) "Reprendre" else "Pause",
                        filled = true,
                    ) { model.togglePause() }
                    RoundAction("x", "Arrêter", filled = false) { model.stopTimer() }
                }
            }
            Row(
                modifier = Modifier.padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Zero open tasks shows the bare "Tâches" rather than "0 tâches", and one uses the
                // singular form.
                val label = when (openTasks) {
                    0 -> "Tâches"
                    1 -> "1 tâche"
                    else -> "$openTasks tâches"
                }
                Text(
                    text = label,
                    color = TeddTokens.inkSubtle,
                    style = TeddType.caption,
                )
                TeddIcon("chevron-down", size = 12.dp, tint = TeddTokens.inkSubtle)
            }
        }
    }
}
