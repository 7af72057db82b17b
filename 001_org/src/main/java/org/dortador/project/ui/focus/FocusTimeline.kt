package org.dortador.project.ui.focus

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valriza.db.Time_block
import org.dortador.project.db.TeddRepositories
import org.dortador.project.db.nowMillis
import org.dortador.project.ui.TeddDates

private val GUTTER: Dp = 56.dp
private val TOP_PAD: Dp = 14.dp
private val BOTTOM_PAD: Dp = 96.dp
private val MIN_BLOCK: Dp = 26.dp

/**
 * Spans that overlap share one cluster, and every span in it gets that cluster's lane count.
 * Touching spans do not overlap. E.g. (a,0,60),(b,30,90),(c,60,120): a→0, b→1, c reuses 0, and all
 * get 2 lanes.
 */
fun assignLanes(spans: List<Triple<String, Int, Int>>): Map<String, Lane> { // (id, start, end) in
    val out = HashMap<String, Lane>()
    val sorted = spans.sortedWith(compareBy({ it.second }, { it.third }))
    var cluster = ArrayList<Pair<String, Int>>()
    var ends = ArrayList<Int>()
    var clusterEnd = Int.MIN_VALUE

    // Writes the lanes of the finished overlap cluster and starts a new one.
    fun flush() {
        val lanes = ends.size.coerceAtLeast(1)
        for (pair in cluster) out[pair.first] = Lane(pair.second, lanes)
        cluster = ArrayList()
        ends = ArrayList()
    }

    for ((id, s, e) in sorted) {
        if (s >= clusterEnd) flush()
        var lane = -1
        // First fit: takes the lowest lane whose last span has ended by s.
        for (i in ends.indices) if (ends[i] <= s) {
            ends[i] = e
            lane = i
            break
        }
        if (lane < 0) {
            lane = ends.size
            ends.add(e)
        }
        cluster.add(id to lane)
        clusterEnd = maxOf(clusterEnd, e)
    }
    flush()
    return out
}

/**
 * Minute within a 1440-minute day counted from the millis epoch; no zone offset is applied.
 */
fun nowMinuteOfDay(): Int = ((nowMillis() / 60_000L) % 1440).toInt()

fun weekOf(day: String): List<String> {
    val days = TeddDates.daysFromIso(day) ?: return listOf(day)
    val monday = days - TeddDates.weekdayMondayZero(days)
    return (0..6).map { TeddDates.isoFromDays(monday + it) }
}

fun lookOf(block: Time_block, today: String, nowMin: Int): BlockLook = when {
    // Status wins over the date, so a past done block stays Done.
    block.status == "done" -> BlockLook.Done
    block.status == "missed" -> BlockLook.Missed
    block.day < today -> BlockLook.Missed
    block.day == today && block.end_min <= nowMin -> BlockLook.Due
    else -> BlockLook.Planned
}

@Composable fun rememberTimelineState(model: FocusModel, repos: TeddRepositories): TimelineState {
    val scope = rememberCoroutineScope()
    val state = remember(repos, model) { TimelineState(repos, scope, model) }
    val dayFlow = remember(repos, state.day) { repos.timeBlocks.observeDay(state.day) }
    state.blocks = dayFlow.collectAsState(emptyList()).value
        .filter { it.day == state.day }
    val week = remember(state.day) { weekOf(state.day) }
    val weekFlow = remember(repos, week) { repos.timeBlocks.observeBetween(week.first(), week.last()) }
    state.week = weekFlow.collectAsState(emptyList()).value
    return state
}
