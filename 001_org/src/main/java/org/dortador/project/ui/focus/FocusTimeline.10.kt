package org.dortador.project.ui.focus

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.dortador.project.db.repo.TimeScale
import org.dortador.project.ui.TeddTokens

// FocusTimeline top-level declarations: the draft overlay, the timeline overlay body,
// and two helpers that move or retitle a draft.
// Members used here and declared elsewhere in the file:
// fun FocusTimelineOverlays(state: TimelineState, model: FocusModel, compact: Boolean)
// fun TimelineOverlay(visible: Boolean, compact: Boolean, onDismiss: () -> Unit, content: @Composable () -> Unit)
// fun TimelineBlockSheet(block: Time_block, look: BlockLook, state: TimelineState)
// fun TimelineDraftSheet(draft: BlockDraft, candidates: List<Pomodoro_item>, model: FocusModel, state: TimelineState)

@Composable
private fun DraftOverlay(draft: BlockDraft?, state: TimelineState, today: String, model: FocusModel) {
    if (draft == null) return
    // Candidates are offered only for a new draft (no id) on today's timeline. Editing an existing
    // block or viewing another day passes an empty list.
    val candidates = if (draft.id == null && state.day == today)
        // Only items whose completed value is 0 are offered.
        model.sortedItems.filter { it.completed == 0L } else emptyList()
    TimelineDraftSheet(draft, candidates, model, state)
}

private fun retitleDraft(state: TimelineState, draft: BlockDraft, title: String) {
    state.draft = draft.copy(title = title)
}

private fun moveDraft(draft: BlockDraft, state: TimelineState, m: Int) {
    val (s, e) = TimeScale.move(draft.start, draft.end, m)
    // Start and end both come from one move result. Title and id carry over through copy.
    state.draft = draft.copy(start = s, end = e)
}

/** Dimmed backdrop that dismisses on tap, holding a sheet that swallows its own taps. */
@Composable
private fun TimelineOverlayContent(onDismiss: () -> Unit, content: @Composable () -> Unit, scope: AnimatedVisibilityScope) {
    // The null indication means tapping the backdrop dismisses with no ripple.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.42f))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        val shape = RoundedCornerShape(TeddTokens.RMd)
        // Tapping the sheet does nothing but consumes the tap, so it never reaches the backdrop's
        // dismiss handler. widthIn caps the width before fillMaxWidth takes 92% of it: a 600dp
        // screen gives 0.92 × 460 = 423.2dp, and a 400dp screen gives 368dp.
        Box(
            Modifier.widthIn(max = 460.dp).fillMaxWidth(0.92f)
                .clip(shape).background(TeddTokens.Surface, shape)
                .border(1.dp, TeddTokens.Line, shape)
                .clickable(remember { MutableInteractionSource() }, null, onClick = {}),
            contentAlignment = Alignment.TopStart,
        ) { content() }
    }
}
