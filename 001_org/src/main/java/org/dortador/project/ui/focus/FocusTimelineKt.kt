package org.dortador.project.ui.focus

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valriza.db.Time_block
import kotlin.math.max
import kotlin.math.roundToInt

/** Minimum visual height of a block on the timeline. */
private val MIN_BLOCK = TedTokens.MinTapHeight

// ───────────────────────────────── blocks ─────────────────────────────────────

@Composable
private fun TimelineScaleBlocks(
    zoom: TimeZoom,
    state: TimelineState,
    today: String,
    nowMin: Int,
    perMin: Dp,
    perMinPx: Float,
    boxScope: BoxWithConstraintsScope,
) {
    // Converts the minimum on-screen height into minutes at this zoom, so a very short block still
    // reserves the space it is drawn with.
    val minVisual = (MIN_BLOCK / zoom.dpPerMinute).roundToInt()
    val blocks = state.blocks
    // Zoom is a key because minVisual, and with it overlap, changes with zoom.
    val lanes = remember(blocks, zoom) {
        assignLanes(
            state.blocks.map { b ->
                val start = b.start_min.toInt()
                // End is stretched to at least start plus minVisual, so lane overlap follows drawn
                // height: with minVisual 15, a 0–5 block and a 10–20 block share no lane.
                Triple(b.id, start, max(b.end_min.toInt(), start + minVisual))
            },
        )
    }
    state.blocks.forEach { block ->
        key(block.id) {
            // A block with no lane entry is drawn full width.
            val lane = lanes[block.id] ?: Lane(0, 1)
            val look = lookOf(block, today, nowMin)
            val laneWidth = boxScope.maxWidth / lane.count
            val onOpen = remember(state, block) { {
                state.setOpenBlockId(block.id)
                Unit
            } }
            val onCommit = remember(state, block) { { s: Int, e: Int -> state.commitSpan(block.id, s, e) } }
            TimelineBlock(
                block = block,
                look = look,
                lane = lane,
                laneWidth = laneWidth,
                perMin = perMin,
                perMinPx = perMinPx,
                onOpen = onOpen,
                onCommit = onCommit,
            )
        }
    }
}

/** Shows the sheet for the currently opened block, if there is one. */
@Composable
private fun FocusTimelineOverlaysBody(open: Time_block?, today: String, state: TimelineState) {
    open?.let { block ->
        TimelineBlockSheet(block = block, look = lookOf(block, today, nowMinuteOfDay()), state = state)
    }
}

private fun DrawScope.drawScaleTicks(
    zoom: TimeZoom,
    topPx: Float,
    perMinPx: Float,
    lineStrong: Color,
    gutterPx: Float,
    line: Color,
) {
    val minutes = zoom == TimeZoom.Minutes
    val tickLen = 7.dp.toPx()
    val halfLen = 5.dp.toPx()
    val quarterLen = 4.dp.toPx()
    val stroke = 1.dp.toPx()
    // One tick every 5 minutes across the whole day, 00:00 through 24:00.
    for (i in 0 until 289) {
        val m = i * 5
        val y = topPx + m * perMinPx
        when {
            // Hour lines are tested first so they stay strong and longer at every zoom.
            m % 60 == 0 -> drawLine(
                lineStrong,
                Offset(gutterPx - 10.dp.toPx(), y),
                Offset(size.width, y),
                stroke,
            )

            // At Minutes zoom every 5-minute line crosses the full width; half-hours are fully
            // opaque.
            minutes -> drawLine(
                line,
                Offset(gutterPx - halfLen, y),
                Offset(size.width, y),
                stroke,
                alpha = if (m % 30 == 0) 1f else 0.55f,
            )

            // Otherwise half-hours get a gutter tick plus a faint full-width line.
            m % 30 == 0 -> {
                drawLine(
                    lineStrong,
                    Offset(gutterPx - tickLen, y),
                    Offset(gutterPx, y),
                    stroke,
                )
                drawLine(line, Offset(gutterPx, y), Offset(size.width, y), stroke, alpha = 0.55f)
            }

            else -> drawLine(
                lineStrong,
                Offset(gutterPx - quarterLen, y),
                Offset(gutterPx, y),
                stroke,
                alpha = 0.7f,
            )
        }
    }
}
