package org.dortador.project.ui.focus

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.db.repo.TimeScale
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

private val GUTTER = 48.dp
private val TOP_PAD = 28.dp
private val BOTTOM_PAD = 140.dp


/** Scrollable day scale: gutter labels, the tap-to-create lane and the current-time marker. */
@Composable
private fun TimelineScale(
    state: TimelineState,
    scroll: ScrollState,
    today: String,
    nowMin: Int,
    modifier: Modifier = Modifier,
) {
    val zoom = state.zoom
    val d = LocalDensity.current
    val perMin = zoom.dpPerMinute.dp
    val perMinPx = with(d) { perMin.toPx() }
    val topPx = with(d) { TOP_PAD.toPx() }
    val gutterPx = with(d) { GUTTER.toPx() }
    val line = TeddTokens.line
    val lineStrong = TeddTokens.lineStrong
    val isToday = state.day == today

    // When the day or zoom changes, scroll to the anchor minute, to now, or to the first block.
    LaunchedEffect(state.day, zoom) {
        // Waits one frame so the day-tall content is measured before scrolling; an earlier
        // scrollTo could be clamped against an unmeasured range.
        withFrameNanos {}
        // An explicit anchor wins; today opens 90 minutes before now; other days open 30 minutes
        // before the earliest block, or at 450 (480 - 30) when there are no blocks.
        val top = state.anchorMinute
            ?: if (isToday) (nowMinuteOfDay() - 90)
            else (state.blocks.minOfOrNull { it.start_min.toInt() } ?: 480) - 30
        // Cleared so the anchor is applied once and later day or zoom changes fall back to the
        // defaults.
        state.anchorMinute = null
        // Before 01:30, now - 90 is negative, so the offset is floored at the top of the scale.
        scroll.scrollTo((top.coerceAtLeast(0) * perMinPx).toInt())
    }

    Box(modifier.fillMaxWidth().verticalScroll(scroll)) {
        Box(
            Modifier.fillMaxWidth().height(TOP_PAD + perMin * 1440 + BOTTOM_PAD)
                .drawBehind { drawTimelineScale(zoom, topPx, perMinPx, lineStrong, gutterPx, line, this) }
                .pointerInput(zoom, state.day) {
                    // A tap right of the gutter creates a block at the snapped minute.
                    detectTapGestures(onTap = { tap ->
                        if (tap.x >= gutterPx) {
                            // Taps in the top or bottom padding fall outside the day and are
                            // clamped to 0..1435, so the latest minute is 23:55.
                            val raw = ((tap.y - topPx) / perMinPx).toInt().coerceIn(0, 1435)
                            // Integer division floors to the snap grid, e.g. raw 67 with a snap of
                            // 15 gives 60.
                            state.newAt((raw / zoom.tapSnap) * zoom.tapSnap)
                        }
                    })
                }
        ) {
            // hour / 5-minute gutter labels
            val labelStep = if (zoom == TimeZoom.Minutes) 5 else 60
            val hourBold = TeddType.monoSm.copy(fontSize = 11.sp)
            // The range is inclusive, so a closing label is also drawn at 1440.
            for (m in 0..1440 step labelStep) {
                val isHour = m % 60 == 0
                Text(
                    text = if (isHour) TimeScale.label(m) else ":" + m.rem(60).toString().padStart(2, '0'),
                    style = hourBold,
                    color = if (isHour) TeddTokens.ink else TeddTokens.inkSubtle,
                    fontWeight = if (isHour) FontWeight.SemiBold else FontWeight.Normal,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    modifier = Modifier.offset(y = TOP_PAD + perMin * m - 8.dp).width(GUTTER - 13.dp)
                )
            }

            BoxWithConstraints(Modifier.fillMaxSize().padding(start = GUTTER, end = 12.dp)) {
                TimelineScale(zoom, state, today, nowMin, perMin, perMinPx, this)
            }

            // current-time band across the whole lane
            if (isToday) {
                // The -4.dp shift and the GUTTER - 4.dp start center the 8dp dot on the current
                // minute at the gutter edge.
                Row(
                    Modifier.offset(y = TOP_PAD + perMin * nowMin - 4.dp)
                        .padding(start = GUTTER - 4.dp).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(8.dp).background(TeddTokens.laterite, CircleShape))
                    Box(Modifier.weight(1f).height(2.dp).background(TeddTokens.laterite))
                }
            }
        }
    }
}
