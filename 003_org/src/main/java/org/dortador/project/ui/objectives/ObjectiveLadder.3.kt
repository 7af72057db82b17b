package org.dortador.project.ui.objectives

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddTokens

// This part of the file holds drawing helpers for the objective ladder: a dashed
// border, the date axis with its ticks and today marker, a composable that lays
// out the axis labels, and small accessors for the ladder's state holders.

/**
 * A faint dashed rounded outline in [color], with corners rounded to half the height.
 */
private fun DrawScope.drawDashedBorder(color: Color) {
    val border = color.copy(alpha = 0.7f)
    val corner = CornerRadius(size.height / 2, size.height / 2)
    // Dashes and gaps are both 3dp.
    val stroke = Stroke(width = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx())))
    drawRoundRect(border, cornerRadius = corner, style = stroke)
}

private fun confirmLadderDates(
    scope: CoroutineScope,
    editing: MutableState<LadderDatesTarget?>,
    target: LadderDatesTarget,
    repos: TeddRepositories,
    start: String,
    end: String,
) {
    // The editor closes at once; saving runs later in scope and is not awaited here.
    setEditingTarget(editing, null)
    scope.launch { persistLadderDates(target, repos, start, end) }
}

private fun ladderTasks(allTasks: State<List<Task>>): List<Task> = allTasks.value

private fun isShown(shown: MutableState<Boolean>): Boolean = shown.value

private fun setShown(shown: MutableState<Boolean>, value: Boolean) { shown.value = value }

private fun revealAmount(reveal: State<Float>): Float = reveal.value

private fun foldedKeys(folded: MutableState<Set<String>>): Set<String> = folded.value

private fun setFoldedKeys(folded: MutableState<Set<String>>, keys: Set<String>) { folded.value = keys }

private fun editingTarget(editing: MutableState<LadderDatesTarget?>): LadderDatesTarget? = editing.value

private fun setEditingTarget(editing: MutableState<LadderDatesTarget?>, target: LadderDatesTarget?) { editing.value = target }

private fun DrawScope.drawLadderAxis(line: Color, ladder: Ladder, today: Color, every: Int) {
    // Raised by half the 1dp stroke so the baseline isn't clipped at the bottom edge.
    val baseline = size.height - 0.5.dp.toPx()
    drawLine(line, Offset(0f, baseline), Offset(size.width, baseline), strokeWidth = 1.dp.toPx())
    ladder.ticks.forEachIndexed { i, tick ->
        val x = ladder.fraction(tick.day) * size.width
        // Uses the same `every` as the labels, so tall notches line up with labelled dates.
        val major = i % every == 0
        drawLine(
            line,
            Offset(x, if (major) 0f else size.height * 0.55f),
            Offset(x, size.height), strokeWidth = 1.dp.toPx(),
        )
    }
    if (ladder.todayInRange) {
        // The +0.5 puts the marker in the middle of today's day slot. For example, today 3 days
        // after start in a 10-day ladder sits at 0.35 of the width.
        val x = ((ladder.today - ladder.start) + 0.5f) / ladder.days * size.width
        drawCircle(today, radius = 3.5.dp.toPx(), center = Offset(x, baseline - 3.5.dp.toPx()))
    }
}

/** Date axis under the ladder: labels on every `every`th tick unless too close to
 *  the right edge, tall notches for those ticks and short ones for the rest,
 *  a baseline, and a circle marker on today. */
@Composable
private fun BoxWithConstraintsScope.LadderAxisContent(ladder: Ladder, line: Color, today: Color) {
    val w = maxWidth
    // Each label is given about 56dp. The floor of 1 keeps the division below from dividing by
    // zero when the width is under 56dp.
    val maxLabels = (w / 56.dp).toInt().coerceAtLeast(1)
    // Ceiling of ticks over maxLabels, so at most maxLabels labels are shown. For example, 300dp
    // gives 5 labels; 12 ticks give every = 3, so labels go on ticks 0, 3, 6 and 9.
    val every = ((ladder.ticks.size + maxLabels - 1) / maxLabels).coerceAtLeast(1)
    // Dates sit ON the tick marks (left-aligned at the notch), not centered.
    ladder.ticks.forEachIndexed { i, tick ->
        val x = w * ladder.fraction(tick.day)
        if (i % every != 0) return@forEachIndexed
        // Labels starting within 30dp of the right edge are dropped so they don't run past it.
        if (x < w - 30.dp) {
            Text(
                tick.label,
                modifier = Modifier.offset(x = x + 3.dp),
                color = TeddTokens.inkMuted, fontSize = 10.5.sp,
                softWrap = false, maxLines = 1,
            )
        }
    }
    Box(
        Modifier
            .fillMaxWidth()
            .height(12.dp)
            .align(Alignment.BottomStart)
            .drawBehind { drawLadderAxis(line, ladder, today, every) },
    )
}
