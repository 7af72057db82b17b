/*
 * Renders an editable one-day timeline of time blocks, with a week summary strip, a zoomable
 * scale, a footer of day stats, and overlays for opening or drafting a block.
 * rememberTimelineState creates one TimelineState per repository and model pair, and on each
 * recomposition copies into it the selected day's blocks and the whole week's blocks from
 * repository flows. FocusTimeline and FocusTimelineOverlays both read that same state object, so
 * callers obtain it first and pass it to both. User actions go back through state fields (day,
 * zoom, draft, openBlockId, anchorMinute) and state methods (newAt, newNow, commitSpan, confirm,
 * edit, delete, saveDraft), and the repository flows then supply the updated blocks.
 */
package org.dortador.project.ui.focus

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.valriza.db.Pomodoro_item
import com.valriza.db.Time_block
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.dortador.project.db.TeddRepositories
import org.dortador.project.db.nowMillis
import org.dortador.project.db.repo.TimeDayStats
import org.dortador.project.db.repo.TimeScale
import org.dortador.project.ui.TeddBottomSheet
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddFab
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTab
import org.dortador.project.ui.TeddTabs
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.pomodoro.POM_TODAY_ISO

/**
 * Smallest height a block is drawn at, whatever its duration; TimelineScaleBlocks also turns it
 * into minutes so lane assignment matches what is drawn.
 */
private val MIN_BLOCK: Dp = 26.dp

/**
 * Splits the spans into clusters whose time ranges chain together by overlap, then packs each
 * cluster greedily into lanes; every span in a cluster gets that cluster's lane count. Worked
 * case: A 60–120, B 90–150, C 130–180, D 200–230 gives A lane 0, B lane 1, C reuses lane 0 because
 * 120 ≤ 130, so A, B and C all get count 2; D starts a new cluster and gets lane 0 of 1. An empty
 * list returns an empty map, and a repeated id keeps only its last lane.
 */
fun assignLanes(spans: List<Triple<String, Int, Int>>): Map<String, Lane> { // (id, start, end) in
    val out = HashMap<String, Lane>()
    // Sorting by start, then by end, lets one forward pass decide clusters; without it a later
    // span could belong to a cluster that was already flushed.
    val sorted = spans.sortedWith(compareBy({ it.second }, { it.third }))
    var cluster = ArrayList<Pair<String, Int>>()
    var ends = ArrayList<Int>()
    // Starts at Int.MIN_VALUE so the first span always triggers a flush, which on the empty
    // starting cluster writes nothing.
    var clusterEnd = Int.MIN_VALUE

    // Writes the lanes of the finished overlap cluster and starts a new one.
    fun flush() {
        // The count is the number of lanes the cluster opened; the floor of 1 only matters for the
        // empty flush, where no ids are written.
        val lanes = ends.size.coerceAtLeast(1)
        for (pair in cluster) out[pair.first] = Lane(pair.second, lanes)
        cluster = ArrayList()
        ends = ArrayList()
    }

    for ((id, s, e) in sorted) {
        // A span that starts at or after the latest end seen so far cannot overlap anything in the
        // current cluster; touching ends such as 120 and 120 count as no overlap.
        if (s >= clusterEnd) flush()
        var lane = -1
        // Takes the lowest-numbered lane whose last span has already ended, so lanes are reused
        // before new ones are opened.
        for (i in ends.indices) if (ends[i] <= s) {
            ends[i] = e
            lane = i
            break
        }
        // No free lane: the span opens a new lane at the right, which raises the lane count for
        // the whole cluster.
        if (lane < 0) {
            lane = ends.size
            ends.add(e)
        }
        cluster.add(id to lane)
        // The cluster boundary follows the furthest end, so a long span keeps later short spans in
        // the same cluster even when they do not touch each other.
        clusterEnd = maxOf(clusterEnd, e)
    }
    // The last cluster is never followed by a span that would flush it, so it is written here.
    flush()
    return out
}

/**
 * Whole minutes from nowMillis, reduced modulo 1440 with no time-zone offset applied; for example
 * 90,000,000 ms is 1,500 minutes, which gives 60.
 */
fun nowMinuteOfDay(): Int = ((nowMillis() / 60_000L) % 1440).toInt()

/**
 * Returns the seven ISO days from Monday to Sunday around the given day; if TeddDates cannot parse
 * the day, it returns just that day, so callers see a one-element "week".
 */
fun weekOf(day: String): List<String> {
    val days = TeddDates.daysFromIso(day) ?: return listOf(day)
    // weekdayMondayZero is 0 on Monday, so subtracting it from the day number lands on that week's
    // Monday.
    val monday = days - TeddDates.weekdayMondayZero(days)
    return (0..6).map { TeddDates.isoFromDays(monday + it) }
}

/**
 * Branch order decides the look: an explicit done or missed status wins, then any earlier day is
 * Missed. Only today's unconfirmed blocks can be Due, and only once their end has passed. ISO
 * yyyy-mm-dd strings compare correctly as plain strings.
 */
fun lookOf(block: Time_block, today: String, nowMin: Int): BlockLook = when {
    block.status == "done" -> BlockLook.Done
    block.status == "missed" -> BlockLook.Missed
    block.day < today -> BlockLook.Missed
    // A block ending exactly at the current minute already counts as Due; for example, with
    // end_min 600 and nowMin 600 the block is Due.
    block.day == today && block.end_min <= nowMin -> BlockLook.Due
    else -> BlockLook.Planned
}

/**
 * The state is remembered per repos and model pair, and the flows are rebuilt only when the day or
 * its week changes; the assignments below run on every recomposition, so state.blocks and
 * state.week always follow the latest emissions.
 */
@Composable fun rememberTimelineState(model: FocusModel, repos: TeddRepositories): TimelineState {
    val scope = rememberCoroutineScope()
    val state = remember(repos, model) { TimelineState(repos, scope, model) }
    // Keyed on state.day, so moving to another day swaps in a new repository query.
    val dayFlow = remember(repos, state.day) { repos.timeBlocks.observeDay(state.day) }
    // Until the new day's flow emits, the collected value can still hold the previous day's list,
    // so filtering on state.day keeps that day's blocks off the newly selected day.
    state.blocks = dayFlow.collectAsState(emptyList()).value
        .filter { it.day == state.day }
    val week = remember(state.day) { weekOf(state.day) }
    // The week query runs from the first to the last day of weekOf, and it shares that list with
    // the week strip so both cover the same seven days.
    val weekFlow = remember(repos, week) { repos.timeBlocks.observeBetween(week.first(), week.last()) }
    state.week = weekFlow.collectAsState(emptyList()).value
    return state
}

// Main timeline composable: week strip, day toolbar, scale and footer.
@Composable
fun FocusTimeline(state: TimelineState, compact: Boolean, modifier: Modifier = Modifier) {
    val today = POM_TODAY_ISO
    // Drives the Due look, the footer counts and the now band; it is initialised immediately so
    // the first frame does not wait for the loop.
    var nowMin by remember { mutableStateOf(nowMinuteOfDay()) }
    // Refresh the current minute every 30 seconds
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so this loop runs for as long as the timeline is composed
        // and stops when it leaves.
        while (true) { delay(30_000); nowMin = nowMinuteOfDay() }
    }
    val scroll = rememberScrollState()
    val zoomScrollScope = rememberCoroutineScope()
    val density = LocalDensity.current
    val hPad = if (compact) 12.dp else TeddSpace.s8

    Box(modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxSize()) {
            // Week strip
            TimelineWeekStrip(
                state,
                today,
                Modifier.padding(horizontal = hPad, vertical = 6.dp),
            )
            // Toolbar (sélecteur de jour + densité)
            Row(
                Modifier.fillMaxWidth().padding(horizontal = hPad, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
            ) {
                // Day navigation only changes state.day; rememberTimelineState then rebuilds the
                // day query, and TimelineScale scrolls because its effect is keyed on the day.
                TeddIconButton({ state.day = TeddDates.addDays(state.day, -1) }) { FocusTimelineIcons.chevronLeftIcon() }
                // Tapping the date label jumps back to today.
                Column(
                    Modifier.clip(RoundedCornerShape(TeddTokens.rXs)).clickable { state.day = today }
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(TeddDates.formatShort(state.day) ?: "", color = TeddTokens.ink, maxLines = 1, style = TeddType.label)
                    val rel = TeddDates.formatRelative(state.day, today)
                    // The relative label appears only when it says something the short date does
                    // not already say.
                    if (rel != null && rel != TeddDates.formatShort(state.day)) {
                        Text(rel, color = TeddTokens.inkMuted, maxLines = 1, style = TeddType.caption)
                    }
                }
                TeddIconButton({ state.day = TeddDates.addDays(state.day, 1) }) { FocusTimelineIcons.chevronRightIcon() }

                Spacer(Modifier.weight(1f))

                if (!compact) {
                    // In wide mode the create button sits in the toolbar; compact mode uses the
                    // floating button at the bottom instead.
                    TeddButton("Nouvelle action", { state.newNow() }, icon = "plus", size = TeddButtonSize.Sm)
                    Spacer(Modifier.width(TeddSpace.s2))
                }
                // Tabs are keyed by enum name, and the callback looks the name up again, so an
                // unknown name is ignored.
                val zoomTabs = TimeZoom.entries.map { TeddTab(it.name, it.label) }
                TeddTabs(
                    zoomTabs, state.zoom.name,
                    { name ->
                        TimeZoom.entries.firstOrNull { it.name == name }?.let {
                            state.zoom = it
                            // Target offset in pixels is px per hour times the hours up to the
                            // current minute, minus 48 dp of headroom; with dpPerMinute 2, density
                            // 2 and minute 600, that is 2·60·2·10 − 96 = 2304 px. A negative
                            // result is clamped to 0 before scrolling.
                            val targetPx = it.dpPerMinute * 60 * density.density * (state.currentMinute() / 60f) - density.density * 48
                            // animateScrollTo suspends, and this tab callback is not a coroutine,
                            // so the scroll runs in this composable's remembered scope.
                            zoomScrollScope.launch {
                                scroll.animateScrollTo(max(0f, targetPx).toInt())
                            }
                        }
                    },
                )
            }

            // The scale takes the remaining height between toolbar and footer and scrolls inside
            // it.
            TimelineScale(state, scroll, today, nowMin, Modifier.weight(1f))

            // Footer
            TimelineFooter(
                state,
                today,
                nowMin,
                Modifier.padding(horizontal = hPad, vertical = 8.dp),
            )
        }

        // Drawn after the column inside the Box, so the floating button sits on top of the scale.
        if (compact) {
            // FAB for quick «action now» in compact mode
            TeddFab(
                "plus",
                { state.newNow() },
                Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 52.dp),
            )
        }
    }
}

// Week strip: one cell per day of the selected day's week, with its label and its done/total counts.
@Composable
private fun TimelineWeekStrip(
    state: TimelineState,
    today: String,
    modifier: Modifier = Modifier,
) {
    // Recomputed only when the selected day changes, so the strip always shows the week that
    // contains state.day.
    val days = remember(state.day) { weekOf(state.day) }
    // Groups the week's blocks by day once per new week list rather than filtering once per cell.
    val byDay: Map<String, List<Time_block>> = remember(state.week) {
        state.week.groupBy { it.day }
    }
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Cell index col doubles as the weekday index, which lines up because weekOf starts on
        // Monday.
        days.forEachIndexed { col, isoDay ->
            val stats = TimeDayStats.of(isoDay, byDay[isoDay].orEmpty(), today)
            val selected = isoDay == state.day
            val colShape = RoundedCornerShape(TeddTokens.rSm)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(colShape)
                    .background(
                        if (selected) TeddTokens.surface else Color.Transparent,
                        colShape,
                    )
                    .border(
                        1.dp,
                        if (selected) TeddTokens.lineStrong else Color.Transparent,
                        colShape,
                    )
                    .clickable { state.day = isoDay }
                    .padding(vertical = 5.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Characters 8–10 of the ISO day are the day of month; toInt drops the leading
                // zero, so "05" shows as 5.
                Text(
                    text = "${TeddDates.weekdayInitials[col]} ${isoDay.substring(8, 10).toInt()}",
                    style = TeddType.caption,
                    color = if (isoDay == today) TeddTokens.ink else TeddTokens.inkMuted,
                    fontWeight =
                        if (isoDay == today) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                )
                // Shows a dash when no blocks exist, otherwise done over total.
                Text(
                    text =
                        when {
                            stats.total == 0 -> "–"
                            else -> "${stats.done}/${stats.total}"
                        },
                    style = TeddType.monoSm,
                    color =
                        when {
                            // Checked in order: no blocks is subtle, all done is success, any
                            // missed is danger, and anything else stays neutral.
                            stats.total == 0 -> TeddTokens.inkSubtle
                            stats.done == stats.total -> TeddTokens.success
                            stats.missed > 0 -> TeddTokens.danger
                            else -> TeddTokens.ink
                        },
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Left column for time labels; taps inside it do not create blocks.
 */
private val GUTTER = 48.dp
/**
 * Space above 00:00 and below 24:00, so the first and last labels are not clipped and the last
 * hours can scroll above the footer and floating button.
 */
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
    // All vertical positions on the scale are minute × dpPerMinute, offset by TOP_PAD; the pixel
    // copies serve drawing and gestures, which work in px.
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
        // Waits one frame so the scroll content has its new height; ScrollState.scrollTo clamps to
        // the current max value, which can still reflect the old zoom.
        withFrameNanos {}
        // Priority: a one-shot anchor set elsewhere, then 90 minutes before now for today, then 30
        // minutes before the earliest block, or 07:30 (480 − 30) on an empty day.
        val top = state.anchorMinute
            ?: if (isToday) (nowMinuteOfDay() - 90)
            else (state.blocks.minOfOrNull { it.start_min.toInt() } ?: 480) - 30
        // Cleared right after use, so the anchor steers only the next day or zoom change.
        state.anchorMinute = null
        // The scroll offset ignores TOP_PAD, so the target minute lands that much below the top
        // edge; negative minutes are clamped to 0.
        scroll.scrollTo((top.coerceAtLeast(0) * perMinPx).toInt())
    }

    Box(modifier.fillMaxWidth().verticalScroll(scroll)) {
        // Total height covers the whole day at the current zoom, for example 28 + 1440·2 + 140 dp
        // at 2 dp per minute.
        Box(
            Modifier.fillMaxWidth().height(TOP_PAD + perMin * 1440 + BOTTOM_PAD)
                .drawBehind { drawScaleTicks(zoom, topPx, perMinPx, lineStrong, gutterPx, line) }
                .pointerInput(zoom, state.day) {
                    // A tap right of the gutter creates a block at the snapped minute.
                    detectTapGestures(onTap = { tap ->
                        if (tap.x >= gutterPx) {
                            // Converts the tap to a minute and clamps it to 0..1435, so a tap in
                            // the padding still maps to the start or last slot of the day.
                            val raw = ((tap.y - topPx) / perMinPx).toInt().coerceIn(0, 1435)
                            // Integer division snaps down to the zoom's tap grid; for example, raw
                            // 557 with tapSnap 15 becomes 555.
                            state.newAt((raw / zoom.tapSnap) * zoom.tapSnap)
                        }
                    })
                }
        ) {
            // hour / 5-minute gutter labels
            val labelStep = if (zoom == TimeZoom.Minutes) 5 else 60
            val hourBold = TeddType.monoSm.copy(fontSize = 11.sp)
            // The range includes 1440, so a label is also drawn for the end of the day.
            for (m in 0..1440 step labelStep) {
                val isHour = m % 60 == 0
                // Raised by 8 dp so the text sits roughly centred on its tick, and narrowed 13 dp
                // short of the gutter so right-aligned text stops before the tick marks.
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

            // Padding leaves the gutter free, and this scope's maxWidth is what
            // TimelineScaleBlocks divides among lanes.
            BoxWithConstraints(Modifier.fillMaxSize().padding(start = GUTTER, end = 12.dp)) {
                TimelineScaleBlocks(zoom, state, today, nowMin, perMin, perMinPx, this)
            }

            // current-time band across the whole lane
            if (isToday) {
                // Raised by 4 dp so the 8 dp dot is centred on the current minute's line.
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

/**
 * Un bloc de la timeline du jour : un rail de côté (couleur) + titre et
 * horaires. Déplaçable/redimensionnable après un appui long (un appui
 * près du bas redimensionne, ailleurs il déplace).
 */
@Composable
private fun TimelineBlock(
    block: Time_block,
    look: BlockLook,
    lane: Lane,
    laneWidth: Dp,
    perMin: Dp,
    perMinPx: Float,
    onOpen: () -> Unit,
    onCommit: (Int, Int) -> Unit,
) {
    // The stored span before any gesture; the drag math always measures from these values, so each
    // move recomputes from the origin and does not build up rounding.
    val origStart = block.start_min.toInt()
    val origEnd = block.end_min.toInt()
    // Bloc déplacé/redimensionné : (start, end) en cours de geste — tout
    // le placement (y, hauteur, heure affichée) le suit.
    var drag by remember(block.id, origStart, origEnd) { mutableStateOf<Pair<Int, Int>?>(null) }
    // Toujours la dernière onCommit, même sans relancer le pointerInput.
    val currentOnCommit by rememberUpdatedState(onCommit)
    // While a gesture runs, the drag pair replaces the stored span for position, height and
    // displayed times.
    val pos = drag ?: (origStart to origEnd)
    val (startMin, endMin) = pos
    val top = perMin * startMin
    // Short blocks are stretched to MIN_BLOCK; for example, a 15-minute block at 1 dp per minute
    // is drawn 26 dp tall.
    val blockHeight = (perMin * (endMin - startMin)).coerceAtLeast(MIN_BLOCK)
    val shape = RoundedCornerShape(TeddTokens.rSm)
    val (bg, accent) = when (look) {
        BlockLook.Planned -> TeddTokens.surface to TeddTokens.modFocus
        BlockLook.Due -> TeddTokens.warningSoft to TeddTokens.warning
        BlockLook.Done -> TeddTokens.successSoft to TeddTokens.success
        BlockLook.Missed -> TeddTokens.dangerSoft to TeddTokens.danger
    }
    // Height of the bottom strip that starts a resize instead of a move.
    val handlePx = with(LocalDensity.current) { 18.dp.toPx() }
    Row(
        modifier = Modifier
            .offset(x = laneWidth * lane.index, y = TOP_PAD + top + 1.dp)
            .width(laneWidth - 4.dp)
            .height(blockHeight - 2.dp)
            .zIndex(if (drag != null) 1f else 0f)
            .clip(shape)
            .background(bg, shape)
            .border(1.dp, if (drag != null) TeddTokens.focusRing else TeddTokens.line, shape)
            .clickable(onClick = onOpen)
            .pointerInput(block.id, origStart, origEnd, perMinPx) {
                // Per-gesture flags kept in the pointerInput coroutine; onDragStart resets both,
                // so nothing carries over from one gesture to the next.
                var resizing = false
                var offsetY = 0f
                // Resizing needs a block taller than two handles (36 dp) and a press inside the
                // bottom 18 dp, so small blocks can only be moved. offsetY is the total drag since
                // the start, rounded to whole minutes; for example, 30 px at 4 px per minute gives
                // 8 minutes.
                detectDragGesturesAfterLongPress(
                    onDragStart = { o ->
                        resizing = size.height > handlePx * 2 && o.y > size.height - handlePx
                        offsetY = 0f
                        drag = origStart to origEnd
                    },
                    onDrag = { change, amount ->
                        change.consume()
                        offsetY += amount.y
                        val minuteDelta = (offsetY / perMinPx).roundToInt()
                        drag = if (resizing) {
                            // Resizing shifts only the end and passes the pair through
                            // TimeScale.span.
                            TimeScale.span(origStart, origEnd + minuteDelta)
                        } else {
                            // Moving asks TimeScale.move for a span whose start is the dragged
                            // start.
                            TimeScale.move(origStart, origEnd, origStart + minuteDelta)
                        }
                    },
                    onDragEnd = {
                        val newSpan = drag
                        if (newSpan != null && newSpan != origStart to origEnd) {
                            // Commits only when the span differs from the original, so a long
                            // press without movement writes nothing.
                            currentOnCommit(newSpan.first, newSpan.second)
                        }
                        drag = null
                    },
                    onDragCancel = { drag = null },
                )
            },
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.width(4.dp).fillMaxHeight().background(accent))
        val times = "${TimeScale.label(startMin)} – ${TimeScale.label(endMin)}"
        // Compact : titre et horaires sur une seule ligne ; plus haut, la
        // durée s'ajoute sur une deuxième ligne.
        if (blockHeight < 44.dp) {
            // Under 44 dp there is room for just one line, so the icon, title and times share a
            // row and the title takes the leftover width.
            Row(
                Modifier.fillMaxSize().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                TeddIcon(look.icon, Modifier, 13.dp, accent)
                Text(
                    block.title, style = TeddType.label, color = TeddTokens.ink,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    times,
                    style = TeddType.monoSm.copy(fontSize = 11.sp),
                    color = TeddTokens.inkMuted, maxLines = 1,
                )
            }
        } else {
            Column(
                Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    TeddIcon(look.icon, Modifier, 13.dp, accent)
                    Text(
                        block.title, style = TeddType.label, color = TeddTokens.ink,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                // The taller layout adds the duration and marks blocks linked to a task of the
                // day.
                Text(
                    "$times · ${TimeScale.duration(endMin - startMin)}" +
                        (if (block.item_id != null) " · tâche du jour" else ""),
                    style = TeddType.monoSm.copy(fontSize = 11.sp),
                    color = TeddTokens.inkMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
private fun TimelineFooter(
    state: TimelineState,
    today: String,
    nowMin: Int,
    modifier: Modifier = Modifier,
) {
    // Counts come from TimeDayStats over the selected day's blocks, while the Due count is
    // computed here with lookOf and the ticking minute.
    val stats = TimeDayStats.of(state.day, state.blocks, today)
    val now = nowMin
    val due = state.blocks.count { lookOf(it, today, now) == BlockLook.Due }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty day shows a hint instead of zero counts.
        if (stats.total == 0) {
            Text(
                "Rien de fixé ce jour-là. Touchez un créneau pour y poser une action.",
                color = TeddTokens.inkMuted,
                style = TeddType.caption,
            )
        } else {
            Text("Tenus ${stats.done}/${stats.total}", color = TeddTokens.ink, style = TeddType.label)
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

    // The block sheet and the draft sheet are two independent overlays, each shown by its own
    // state field and dismissed by clearing that field.
    TimelineOverlay(
        visible = openBlock != null,
        compact = compact,
        onDismiss = { state.openBlockId = null },
    ) {
        FocusTimelineOverlaysBody(openBlock, today, state)
    }

    val draft = state.draft
    TimelineOverlay(
        visible = draft != null,
        compact = compact,
        onDismiss = { state.draft = null },
    ) {
        DraftOverlay(draft, state, today, model)
    }
}

@Composable
private fun TimelineOverlay(
    visible: Boolean,
    compact: Boolean,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Compact screens use the bottom sheet, which takes the visible flag directly; wider screens
    // fade a centred card in over 160 ms and out over 140 ms.
    if (compact) {
        TeddBottomSheet(open = visible, onDismiss = onDismiss, content = content)
    } else {
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(tween(160)),
            exit = fadeOut(tween(140)),
        ) {
            TimelineOverlayContent(onDismiss, content, this)
        }
    }
}

// Lays out a timeline block's time range, status and action buttons.
@Composable
private fun TimelineBlockSheet(block: Time_block, look: BlockLook, state: TimelineState) {
    val start = block.start_min.toInt()
    val end = block.end_min.toInt()
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S3),
    ) {
        Text(block.title, style = TeddType.bodyStrong, color = TeddTokens.ink)
        Text(
            "${TimeScale.label(start)} – ${TimeScale.label(end)} · ${TimeScale.duration(end - start)} · " +
                if (block.item_id != null) "tâche du jour" else "action libre",
            style = TeddType.mono,
            color = TeddTokens.inkMuted,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Same colour mapping as the timeline accents, except that Planned uses muted ink
            // rather than the focus colour.
            val col = when (look) {
                BlockLook.Due -> TeddTokens.warning
                BlockLook.Done -> TeddTokens.success
                BlockLook.Missed -> TeddTokens.danger
                BlockLook.Planned -> TeddTokens.inkMuted
            }
            TeddIcon(look.icon, Modifier, 14.dp, col)
            Text(look.label, style = TeddType.label, color = col)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2), verticalAlignment = Alignment.Top) {
            // Each status button is disabled when the block already has that status; Fait also
            // drops to secondary styling once done.
            TeddButton(
                "Fait",
                { state.confirm(block, "done") },
                Modifier.weight(1f),
                kind = if (block.status == "done") TeddButtonKind.Secondary else TeddButtonKind.Primary,
                enabled = block.status != "done",
                icon = "check",
            )
            TeddButton("Pas fait", { state.confirm(block, "missed") }, Modifier.weight(1f), enabled = block.status != "missed", icon = "x")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S1), verticalAlignment = Alignment.CenterVertically) {
            // Resetting to planned is offered only when the status is something else.
            if (block.status != "planned") {
                TeddButton("Remettre à prévu", { state.confirm(block, "planned") }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
            }
            TeddButton("Modifier", { state.edit(block) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, icon = "edit")
            Spacer(Modifier.weight(1f))
            TeddButton("Supprimer", { state.delete(block) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, icon = "trash")
        }
    }
}

@Composable
private fun TimelineDraftSheet(draft: BlockDraft, candidates: List<Pomodoro_item>, model: FocusModel, state: TimelineState) {
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S3),
    ) {
        // A null id means the draft creates a new block; otherwise it edits an existing one.
        Text(if (draft.id == null) "Fixer une action" else "Modifier l'action", color = TeddTokens.ink, style = TeddType.bodyStrong)

        // A free draft has an editable title, while a linked draft shows the task title read-only.
        if (draft.itemId == null) {
            // Free block: type what you'll do.
            TeddField(
                label = "Action",
                value = draft.title,
                onChange = { retitleDraft(state, draft, it) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = "Ce que vous vous engagez à faire",
            )
        } else {
            // Linked to a task of the day.
            Column {
                Text(draft.title, color = TeddTokens.ink, style = TeddType.label)
                Text("Tâche du jour : la cocher dans la liste confirme ce créneau.", color = TeddTokens.inkMuted, style = TeddType.caption)
            }
        }

        // Start changes go through moveDraft and end changes through updateDraftEnd, so the two
        // steppers keep different rules.
        TimeStepper("Début", draft.start) { moveDraft(draft, state, it) }
        TimeStepper("Fin", draft.end) { updateDraftEnd(draft, state, it) }
        Text("Durée : ${TimeScale.duration(draft.end - draft.start)}", color = TeddTokens.inkMuted, style = TeddType.caption)

        // The list stays empty unless DraftOverlay passed candidates, which happens only for new
        // drafts on today.
        if (candidates.isNotEmpty()) {
            Text("Ou une tâche du jour", color = TeddTokens.ink, style = TeddType.label)
            Column(
                Modifier.heightIn(max = 190.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                candidates.forEach { item ->
                    val meta = model.resolveMeta(item)
                    // Marks the task this draft is already linked to.
                    val used = draft.itemId == item.id
                    val shape = RoundedCornerShape(TeddTokens.rSm)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(shape)
                            .background(if (used) TeddTokens.limeSoft else TeddTokens.surfaceSunken, shape)
                            .clickable {
                                // Detaching also clears the title, which disables Save until a new
                                // title is typed.
                                state.draft = if (used) {
                                    // Tapping the selected task again detaches the link.
                                    draft.copy(itemId = null, title = "")
                                } else {
                                    // Picking a task sets the block's length from its duration (rounded to the grid).
                                    val length = meta.minutes?.takeIf { it > 0 }?.let { TimeScale.snap(it).coerceAtLeast(5) }
                                    // With no usable duration, the current length is kept;
                                    // otherwise the snapped task length, at least 5 minutes, runs
                                    // from the current start, and both go through TimeScale.span.
                                    val pair = TimeScale.span(draft.start, draft.start + (length ?: (draft.end - draft.start)))
                                    draft.copy(itemId = item.id, title = meta.title, start = pair.first, end = pair.second)
                                }
                            }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        TeddIcon(if (used) "check" else "plus", Modifier, 13.dp, TeddTokens.inkMuted)
                        Text(meta.title, Modifier.weight(1f), color = TeddTokens.ink, style = TeddType.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The duration appears only for tasks with a positive minute count, the
                        // same test used for the link length.
                        meta.minutes?.takeIf { it > 0 }?.let { Text(TimeScale.duration(it), color = TeddTokens.inkMuted, style = TeddType.monoSm) }
                    }
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
            TeddButton("Annuler", { state.draft = null }, modifier = Modifier.weight(1f))
            // Saving requires a non-blank title, whether typed or taken from a task.
            TeddButton(
                if (draft.id == null) "Fixer" else "Enregistrer",
                { state.saveDraft() },
                kind = TeddButtonKind.Primary,
                modifier = Modifier.weight(1f),
                enabled = draft.title.isNotBlank(),
            )
        }
    }
}

// Steps a minute-of-day value; the buttons keep it within 0..1440.
@Composable
private fun TimeStepper(label: String, minute: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = TeddTokens.ink, style = TeddType.label, modifier = Modifier.width(52.dp))
        // Each button is enabled only if its step keeps the value within 0..1440; 1440 itself is
        // allowed as an end of day.
        TeddButton("−1 h", { onChange(minute - 60) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, enabled = minute - 60 >= 0)
        TeddButton("−5", { onChange(minute - 5) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, enabled = minute - 5 >= 0)
        Text(
            TimeScale.label(minute), color = TeddTokens.ink, style = TeddType.mono.copy(fontSize = 15.sp),
            fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), textAlign = TextAlign.Center,
        )
        TeddButton("+5", { onChange(minute + 5) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, enabled = minute + 5 <= 1440)
        TeddButton("+1 h", { onChange(minute + 60) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, enabled = minute + 60 <= 1440)
    }
}

// FocusTimeline top-level declarations: the draft overlay, the timeline overlay body,
// and two helpers that move or retitle a draft.
// Members used here and declared elsewhere in the file:
// fun FocusTimelineOverlays(state: TimelineState, model: FocusModel, compact: Boolean)
// fun TimelineOverlay(visible: Boolean, compact: Boolean, onDismiss: () -> Unit, content: @Composable () -> Unit)
// fun TimelineBlockSheet(block: Time_block, look: BlockLook, state: TimelineState)
// fun TimelineDraftSheet(draft: BlockDraft, candidates: List<Pomodoro_item>, model: FocusModel, state: TimelineState)

@Composable
private fun DraftOverlay(draft: BlockDraft?, state: TimelineState, today: String, model: FocusModel) {
    // Nothing is composed without a draft, which lets the overlay's exit path run without content.
    if (draft == null) return
    // Task candidates are offered only when creating a block on today, and are limited to items
    // whose completed value is 0, in the model's sort order.
    val candidates = if (draft.id == null && state.day == today)
        model.sortedItems.filter { it.completed == 0L } else emptyList()
    TimelineDraftSheet(draft, candidates, model, state)
}

private fun retitleDraft(state: TimelineState, draft: BlockDraft, title: String) {
    // Copies from the draft captured at composition time, which is the current one because each
    // change recomposes the sheet.
    state.draft = draft.copy(title = title)
}

private fun moveDraft(draft: BlockDraft, state: TimelineState, m: Int) {
    // TimeScale.move recomputes both ends from the new start, and the draft takes both.
    val (s, e) = TimeScale.move(draft.start, draft.end, m)
    state.draft = draft.copy(start = s, end = e)
}

/** Dimmed backdrop that dismisses on tap, holding a sheet that swallows its own taps. */
@Composable
private fun TimelineOverlayContent(onDismiss: () -> Unit, content: @Composable () -> Unit, scope: AnimatedVisibilityScope) {
    // Clicks on the backdrop dismiss, with no ripple because the indication is null.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.42f))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        val shape = RoundedCornerShape(TeddTokens.rMd)
        // The card's no-op click consumes taps inside it so they never reach the dismissing
        // backdrop; width is 92% of the screen, capped at 460 dp.
        Box(
            Modifier.widthIn(max = 460.dp).fillMaxWidth(0.92f)
                .clip(shape).background(TeddTokens.surface, shape)
                .border(1.dp, TeddTokens.line, shape)
                .clickable(remember { MutableInteractionSource() }, null, onClick = {}),
            contentAlignment = Alignment.TopStart,
        ) { content() }
    }
}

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
    // MIN_BLOCK expressed in minutes at this zoom, for example 26 / 2 = 13 minutes at 2 dp per
    // minute.
    val minVisual = (MIN_BLOCK.value / zoom.dpPerMinute).roundToInt()
    val blocks = state.blocks
    // Recomputed only when the block list or zoom changes, since the minute floor depends on zoom.
    val lanes = remember(blocks, zoom) {
        assignLanes(
            state.blocks.map { b ->
                val start = b.start_min.toInt()
                // Ends are extended to the drawn minimum before lane packing, so blocks that touch
                // only through their stretched height still get separate lanes; at 1 dp per
                // minute, 09:00–09:05 is treated as 540–566 and overlaps a block at 550.
                Triple(b.id, start, max(b.end_min.toInt(), start + minVisual))
            },
        )
    }
    state.blocks.forEach { block ->
        key(block.id) {
            // Falls back to a single full-width lane if a block has no entry.
            val lane = lanes[block.id] ?: Lane(0, 1)
            val look = lookOf(block, today, nowMin)
            // Every block in a cluster shares its width equally; for example, 300 dp with a count
            // of 3 gives 100 dp lanes, offset by index.
            val laneWidth = boxScope.maxWidth / lane.count
            // Remembered per state and block so TimelineBlock receives a stable lambda; the
            // explicit Unit gives it the () -> Unit type.
            val onOpen = remember(state, block) { {
                state.openBlockId = block.id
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
    // Looks are computed from a fresh nowMinuteOfDay read at composition, not from the timeline's
    // 30-second counter.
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
    // Hours are checked first, so they draw a strong full-width line at every zoom; the Minutes
    // zoom then draws a full-width line every 5 minutes, and the other zooms draw only gutter
    // ticks between hours.
    val minutes = zoom == TimeZoom.Minutes
    val tickLen = 7.dp.toPx()
    val halfLen = 5.dp.toPx()
    val quarterLen = 4.dp.toPx()
    val stroke = 1.dp.toPx()
    // One tick every 5 minutes across the whole day, 00:00 through 24:00.
    for (i in 0 until 289) {
        // 289 steps of 5 minutes cover 0 through 1440 inclusive, so a line is also drawn at the
        // day's end.
        val m = i * 5
        val y = topPx + m * perMinPx
        when {
            m % 60 == 0 -> drawLine(
                lineStrong,
                Offset(gutterPx - 10.dp.toPx(), y),
                Offset(size.width, y),
                stroke,
            )

            // Half hours are drawn at full alpha, and the other 5-minute lines are drawn fainter.
            minutes -> drawLine(
                line,
                Offset(gutterPx - halfLen, y),
                Offset(size.width, y),
                stroke,
                alpha = if (m % 30 == 0) 1f else 0.55f,
            )

            // Half hours get a 7 dp strong tick in the gutter and a faint line across the lane.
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

// Moves a draft block's end to the chosen minute, but only when that minute is after its start.
private fun updateDraftEnd(draft: BlockDraft, ts: TimelineState, minute: Int) {
    // An end at or before the start is ignored, so for example with start 540 and end 545 the −5
    // button does nothing.
    if (minute > draft.start) {
        // Only the end from TimeScale.span is kept; the start stays as it was.
        val e = TimeScale.span(draft.start, minute).second.toInt()
        ts.draft = draft.copy(end = e)
    }
}
