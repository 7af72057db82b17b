package org.dortador.project.ui.focus

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.dortador.project.db.repo.TimeDayStats
import org.dortador.project.db.repo.TimeScale
import org.dortador.project.ui.TeddBottomSheet
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.pomodoro.POM_TODAY_ISO

@Composable
private fun TimelineFooter(
    state: TimelineState,
    today: String,
    nowMin: Int,
    modifier: Modifier = Modifier,
) {
    val stats = TimeDayStats.of(state.day, state.blocks, today)
    val now = nowMin
    // Counted apart from stats, from each block's look at the current minute; only blocks that
    // look Due count.
    val due = state.blocks.count { lookOf(it, today, now) == BlockLook.Due }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty day shows a hint instead of counters.
        if (stats.total == 0) {
            Text(
                "Rien de fixé ce jour-là. Touchez un créneau pour y poser une action.",
                color = TeddTokens.inkMuted,
                style = TeddType.caption,
            )
        } else {
            Text("Tenus ${stats.done}/${stats.total}", color = TeddTokens.ink, style = TeddType.label)
            // Zero counts are left out rather than shown as 0.
            if (stats.missed > 0) {
                Text("Non tenus ${stats.missed}", color = TeddTokens.danger, style = TeddType.caption)
            }
            if (due > 0) Text("À confirmer $due", color = TeddTokens.warning, style = TeddType.caption)
            Text(
                "Planifié ${TimeScale.duration(stats.plannedMinutes)} sur 24 h",
                color = TeddTokens.inkMuted,
                style = TeddType.caption,
            )
        }
    }
}

/** Overlays for the open block and for the block draft: a bottom sheet when compact, a fading overlay otherwise. */
@Composable
fun FocusTimelineOverlays(
    state: TimelineState,
    model: FocusModel,
    compact: Boolean,
) {
    val today = POM_TODAY_ISO
    val openBlock = state.openBlock

    TimelineOverlay(
        visible = openBlock != null,
        compact = compact,
        onDismiss = { state.openBlockId = null },
    ) {
        // While hiding, the fade keeps composing this content after openBlock has turned null, so
        // the panel gets the nullable value as it is.
        OpenBlockPanel(openBlock, today, state)
    }

    val draft = state.draft
    TimelineOverlay(
        visible = draft != null,
        compact = compact,
        onDismiss = { state.draft = null },
    ) {
        // Same as above: draft can already be null here during the exit fade.
        DraftPanel(draft, state, today, model)
    }
}

@Composable
private fun TimelineOverlay(
    visible: Boolean,
    compact: Boolean,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    if (compact) {
        TeddBottomSheet(visible = visible, onDismiss = onDismiss, content = content)
    } else {
        // Fades in over 160 ms and out over 140 ms.
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(tween(160)),
            exit = fadeOut(tween(140)),
        ) {
            OverlayPanel(onDismiss, content)
        }
    }
}
