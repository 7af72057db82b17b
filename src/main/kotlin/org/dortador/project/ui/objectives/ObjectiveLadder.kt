/*
 * Draws an objective's milestones as a timeline: each step is a horizontal bar over a shared date
 * axis, and its sub-tasks appear as thinner bars beneath it. ObjectiveLadder observes every task
 * from the repositories and keeps the undeleted children of these milestones, grouped per step. It
 * hands them to buildLadder and shows a notice when there is no ladder or it has no steps.
 * Otherwise it renders a header, the axis, one card per step and a legend, and it owns three
 * pieces of state: the reveal flag, the folded step ids and the bar being edited. Cards and date
 * chips report back through callbacks. A date chip sets the editing target, which opens
 * LadderDatesDialog, and saving goes through confirmLadderDates, which closes the dialog and then
 * writes in a coroutine.
 */
package org.dortador.project.ui.objectives

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valriza.db.Milestone
import com.valriza.db.Objective
import com.valriza.db.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddDateField
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddClickable
import org.dortador.project.ui.teddSurface

/**
 * Gantt de l'objectif : les étapes et leurs sous-tâches posées dans le
 * temps, révélées par une animation d'entrée.
 *
 * Les sous-tâches suivent leur étape : repliées automatiquement si elles
 * sont nombreuses (on ouvre la courante), dépliables au clic.
 */
@Composable
fun ObjectiveLadder(
    objective: Objective,
    milestones: List<Milestone>,
    repos: TeddRepositories,
    accent: Color? = null,
) {
    // A null accent falls back to the strong lime token; every track and sub-task dot on this
    // screen takes this colour unless the bar is late.
    val accentColor = accent ?: TeddTokens.limeStrong
    val scope = rememberCoroutineScope()
    // Until the flow's first emission, tasksAll is the empty initial list, so the ladder is
    // briefly built with no sub-tasks under any step.
    val tasksAll by repos.tasks.observeAll().collectAsState(emptyList())
    // A new list is built on each recomposition, but remember compares keys with equals, so
    // unchanged ids do not invalidate the grouping below.
    val stepIds = milestones.map { it.id }
    // remember(tasksAll): referentially stable while the observed list is,
    // so the downstream remember(ladder/...) keys are too. Without it
    // a fresh list + Map reference every recomposition would defeat the
    // keyed memos below and rebuild the ladder each time.
    val tasksByStep = remember(tasksAll, stepIds) {
        // Tri par order_index.
        tasksAll.asSequence()
            .filter { it.is_deleted == 0L && it.parent_kind == "milestone" && it.parent_id in stepIds }
            .sortedBy { it.order_index }
            .groupBy { it.parent_id!! }
    }
    // TeddDates.todayIso is not a key, so the day it returns is captured only when objective,
    // milestones or the grouping change, not on every recomposition.
    val ladder = remember(objective, milestones, tasksByStep) {
        buildLadder(objective, milestones, tasksByStep, TeddDates.todayIso)
    }
    // The missing-deadline notice is shown when buildLadder yields null, and the function returns
    // before any of the remembered state below is created.
    if (ladder == null) {
        LadderNotice(
            "Pas d'échelle sans échéance",
            "Donne une échéance à l'objectif (« Modifier ») pour voir ses étapes dans le temps.",
        )
        return
    }
    // A ladder with a range but no steps gets its own notice, so the cards and legend never render
    // empty.
    if (ladder.steps.isEmpty()) {
        LadderNotice(
            "Aucune étape pour l'instant",
            "Découpe l'objectif en étapes pour les poser sur l'échelle.",
        )
        return
    }

    // Déroulé d'entrée, rejoué à chaque changement d'objectif.
    var shown by remember(objective.id) { mutableStateOf(false) }
    // shown starts false for each new objective id and the effect flips it to true after
    // composition, so reveal targets 0 and then 1 over 520 ms; drawLadderTrack multiplies bar
    // widths by this value.
    LaunchedEffect(objective.id) { shown = true }
    val reveal by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(durationMillis = 520),
    )

    // Repli des sous-tâches, par objectif, en mémoire seulement. Au-delà de
    // 12 sous-tâches, tout est replié sauf la première étape ouverte.
    val totalSubs = ladder.steps.sumOf { it.subs.size }
    // The id of the first step that is not done and has sub-tasks; it is null when no step
    // qualifies, and then every step folds once the 12-sub-task limit is passed.
    val autoOpen = ladder.steps.firstOrNull { !it.bar.done && it.subs.isNotEmpty() }?.bar?.id
    // Null means the user has not toggled anything yet, so the automatic policy below decides. The
    // first toggle stores an explicit set, and the policy is then ignored until the objective id
    // changes.
    var folded by remember(objective.id) { mutableStateOf<Set<String>?>(null) }
    // Example: three steps with five sub-tasks each total 15, which is over 12. Every step id
    // except autoOpen is collapsed; with 12 or fewer sub-tasks, nothing is.
    val collapsed = folded ?: if (totalSubs <= 12) {
        emptySet()
    } else {
        ladder.steps.map { it.bar.id }.filterNot { it == autoOpen }.toSet()
    }

    // The MutableState object itself is kept, not only the delegated value, because
    // confirmLadderDates must clear it from a callback outside the composable body.
    val editingState = remember { mutableStateOf<LadderDatesTarget?>(null) }
    var editing by editingState
    // This is a day number comparable with ladder.today. When the deadline does not parse, it
    // falls back to the ladder's end day, so the countdown still has a target.
    val deadlineDay = TeddDates.daysFromIso(objective.deadline) ?: ladder.end

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // ── Bandeau : période + compte à rebours vers l'échéance ──
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both ends of the range are converted from day numbers back to ISO strings and
            // formatted, followed by the span in days; the weight lets this text shrink with an
            // ellipsis so the countdown keeps its room.
            Text(
                "${ladder.start.let { formatDateFr(TeddDates.isoFromDays(it)) }} → " +
                        "${ladder.end.let { formatDateFr(TeddDates.isoFromDays(it)) }} · ${ladder.days} j",
                color = TeddTokens.inkMuted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The countdown turns red only when the deadline day is before today and the
            // objective's status is not "done".
            val overdue = deadlineDay < ladder.today && objective.status != "done"
            Text(
                ladderCountdown(deadlineDay, ladder),
                color = if (overdue) TeddTokens.danger else TeddTokens.ink,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }

        // ── Axe ──
        LadderAxis(ladder)

        // ── Étapes (+ leurs sous-tâches) ──
        ladder.steps.forEachIndexed { index, step ->
            val expanded = step.bar.id !in collapsed
            // Each card gets its position for numbering and the shared reveal value, so all bars
            // grow together.
            LadderStepCard(
                index = index,
                step = step,
                ladder = ladder,
                color = accentColor,
                reveal = reveal,
                open = expanded,
                onToggle = {
                    folded = collapsed.toMutableSet().apply {
                        // The new set is derived from the effective collapsed set, which may still
                        // be the automatic one. Closing an open step adds its id and opening
                        // removes it, and writing folded makes the choice stick.
                        if (expanded) add(step.bar.id) else remove(step.bar.id)
                    }
                },
                onEditDates = { bar, isStep -> editing = LadderDatesTarget(bar, isStep) },
            )
        }

        // ── Légende ──
        Row(
            modifier = Modifier.padding(horizontal = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The dot uses the same laterite colour as the today marker drawn on the axis and on
            // each track.
            Box(Modifier.size(7.dp).background(TeddTokens.laterite, CircleShape))
            Text("aujourd'hui", color = TeddTokens.inkMuted, fontSize = 11.sp)
            Spacer(Modifier.width(8.dp))
            // A small swatch fading the accent from strong to faint, placed next to the label for
            // bars without dates.
            Box(Modifier.width(18.dp).height(7.dp).drawBehind {
                drawRect(
                    Brush.horizontalGradient(
                        listOf(
                            accentColor.copy(alpha = 0.962f),
                            accentColor.copy(alpha = 0.289f),
                        )
                    )
                )
            })
            Text("sans date : sur toute la durée", color = TeddTokens.inkMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }

    // The dialog exists only while a target is set; clearing editing, by Cancel, dismiss or save,
    // removes it from composition.
    editing?.let { target ->
        LadderDatesDialog(
            title = target.bar.title,
            isStep = target.isStep,
            start = target.bar.startIso,
            end = target.bar.endIso,
            // Borne repère seulement pour une étape dont l'échéance est valide.
            maxIso = objective.deadline?.takeIf { target.isStep && TeddDates.isValidIso(it) },
            onClose = { editing = null },
            // Steps are saved as milestones and sub-steps as tasks, under the bar id.
            onSave = { startIso, endIso -> confirmLadderDates(scope, editingState, target, repos, startIso, endIso) },
        )
    }
}

// Retrait horizontal des cartes d'étape.
private val LadderInset = 0.dp

// Carte d'une étape : en-tête (numéro, titre, chevron, pourcentage), barre, dates,
// puis les sous-étapes quand la carte est ouverte.
@Composable
private fun LadderStepCard(
    index: Int,
    step: LadderStep,
    ladder: Ladder,
    color: Color,
    reveal: Float,
    open: Boolean,
    onToggle: () -> Unit,
    onEditDates: (LadderBar, Boolean) -> Unit,
) {
    // hasSubs controls three things: whether the header is clickable, whether the chevron shows,
    // and whether the sub-task list can appear.
    val bar = step.bar
    val hasSubs = step.subs.isNotEmpty()
    Column(
        modifier = Modifier.fillMaxWidth().teddSurface(RoundedCornerShape(TeddTokens.rMd))
            .padding(horizontal = LadderInset, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // En-tête : numéro et titre (cliquables s'il y a des sous-étapes), chevron, pourcentage.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The toggle click area covers the number, title and chevron, but not the percentage,
            // and it is attached only when there is something to fold.
            Row(
                modifier = Modifier.weight(1f)
                    .then(if (hasSubs) Modifier.teddClickable(onToggle, RoundedCornerShape(TeddTokens.rXs)) else Modifier),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Zero-padded one-based position: index 0 shows "01" and index 11 shows "12".
                Text(
                    text = (index + 1).toString().padStart(2, '0'),
                    modifier = Modifier.clip(RoundedCornerShape(TeddTokens.rXs)).background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rXs)).padding(horizontal = 6.dp, vertical = 2.dp),
                    color = TeddTokens.inkMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp,
                )
                // fill = false lets a short title take only its width, so the chevron sits right
                // after it instead of at the far end.
                Text(bar.title, modifier = Modifier.weight(1f, fill = false), color = TeddTokens.ink, overflow = TextOverflow.Ellipsis, maxLines = 1, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                // Chevron replié → ouverte.
                if (hasSubs) Box(modifier = Modifier.size(16.dp).rotate(if (open) 90f else 0f), contentAlignment = Alignment.Center) {
                    // The chevron is rotated by its parent box, 0° when folded and 90° when open.
                    TeddIcon("chevron", size = 11.dp, tint = TeddTokens.inkMuted)
                }
            }
            // The progress value is shown as a plain integer followed by a percent sign.
            Text("${bar.progress} %", color = TeddTokens.inkMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        }
        // Step tracks are 14 dp high and sub-task tracks 6 dp; drawLadderTrack derives corner
        // radius and minimum bar width from this height.
        LadderTrack(ladder, bar, color, reveal, height = 14.dp)
        // The chip has 5 dp of horizontal padding, so shifting it 5 dp left lines its calendar
        // icon up with the card's content edge.
        Box(modifier = Modifier.offset(x = (-5).dp), contentAlignment = Alignment.TopStart) {
            // true marks the target as a step, so the dialog shows step wording and may bound the
            // dates by the objective's deadline.
            LadderDatesChip(bar, { onEditDates(bar, true) })
        }
        // Sub-tasks render only when the step has some and is not in the collapsed set.
        if (hasSubs && open) Column(modifier = Modifier.padding(top = 2.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            step.subs.forEach { sub ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                        // A done sub-task gets an accent dot, struck-through title and muted text;
                        // an open one gets a neutral dot.
                        Box(Modifier.size(6.dp).background(if (sub.done) color else TeddTokens.lineStrong, CircleShape))
                        Text(sub.title, modifier = Modifier.weight(1f), color = if (sub.done) TeddTokens.inkMuted else TeddTokens.ink, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp, textDecoration = if (sub.done) TextDecoration.LineThrough else null)
                        // Sub-task chips are passed false so they open the dialog with sub-step
                        // wording and no deadline bound.
                        LadderDatesChip(sub, { onEditDates(sub, false) }, small = true)
                    }
                    LadderTrack(ladder, sub, color, reveal, height = 6.dp)
                }
            }
        }
    }
}

// This part of the file holds drawing helpers for the objective ladder: a dashed
// border, the date axis with its ticks and today marker, a composable that lays
// out the axis labels, and small accessors for the ladder's state holders.

/**
 * A faint dashed rounded outline in [color], with corners rounded to half the height.
 */
private fun DrawScope.drawDashedBorder(color: Color) {
    val border = color.copy(alpha = 0.7f)
    // A corner radius of half the height turns the rectangle into a pill, matching the tracks'
    // shape.
    val corner = CornerRadius(size.height / 2, size.height / 2)
    // Dashes and gaps are both 3 dp, with a 1 dp stroke converted to pixels for the current
    // density.
    val stroke = Stroke(width = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx())))
    drawRoundRect(border, cornerRadius = corner, style = stroke)
}

/**
 * Closes the dates dialog and persists the chosen dates; start and end arrive already converted
 * from blank to null by the dialog.
 */
private fun confirmLadderDates(
    scope: CoroutineScope,
    editing: MutableState<LadderDatesTarget?>,
    target: LadderDatesTarget,
    repos: TeddRepositories,
    start: String?,
    end: String?,
) {
    // The target is cleared first, so the dialog leaves composition at once instead of waiting for
    // the write.
    setEditingTarget(editing, null)
    // The scope comes from rememberCoroutineScope in ObjectiveLadder, so the launched write is
    // cancelled if that composable leaves composition.
    scope.launch { saveLadderDates(target, repos, start, end) }
}

/**
 * The accessors below only read or write a state holder's value; a read during composition
 * subscribes the caller to later changes.
 */
private fun ladderTasks(allTasks: State<List<Task>>): List<Task> = allTasks.value

private fun isShown(shown: MutableState<Boolean>): Boolean = shown.value

private fun setShown(shown: MutableState<Boolean>, value: Boolean) { shown.value = value }

private fun revealAmount(reveal: State<Float>): Float = reveal.value

/**
 * These take a non-null Set, unlike the nullable folded state held in ObjectiveLadder.
 */
private fun foldedKeys(folded: MutableState<Set<String>>): Set<String> = folded.value

private fun setFoldedKeys(folded: MutableState<Set<String>>, keys: Set<String>) { folded.value = keys }

private fun editingTarget(editing: MutableState<LadderDatesTarget?>): LadderDatesTarget? = editing.value

private fun setEditingTarget(editing: MutableState<LadderDatesTarget?>, target: LadderDatesTarget?) { editing.value = target }

private fun DrawScope.drawLadderAxis(line: Color, ladder: Ladder, today: Color, every: Int) {
    // The baseline sits half a dp above the bottom, so the 1 dp stroke is fully inside the canvas.
    val baseline = size.height - 0.5.dp.toPx()
    drawLine(line, Offset(0f, baseline), Offset(size.width, baseline), strokeWidth = 1.dp.toPx())
    ladder.ticks.forEachIndexed { i, tick ->
        val x = ladder.fraction(tick.day) * size.width
        // Labelled ticks get a full-height notch, and the rest start at 55% of the height; on the
        // 12 dp strip that is from about 6.6 dp down.
        val major = i % every == 0
        drawLine(
            line,
            Offset(x, if (major) 0f else size.height * 0.55f),
            Offset(x, size.height), strokeWidth = 1.dp.toPx(),
        )
    }
    if (ladder.todayInRange) {
        // The marker is centred inside today's day cell. Example: with today three days after
        // start over a ten-day span, x is 3.5/10, or 35% of the width.
        val x = ((ladder.today - ladder.start) + 0.5f) / ladder.days * size.width
        // The circle's centre is raised by its own radius, so it sits on the baseline.
        drawCircle(today, radius = 3.5.dp.toPx(), center = Offset(x, baseline - 3.5.dp.toPx()))
    }
}

/** Date axis under the ladder: labels on every `every`th tick unless too close to
 *  the right edge, tall notches for those ticks and short ones for the rest,
 *  a baseline, and a circle marker on today. */
@Composable
private fun BoxWithConstraintsScope.LadderAxisContent(ladder: Ladder, line: Color, today: Color) {
    val w = maxWidth
    // One label slot per 56 dp, with at least one. Example: a 300 dp axis gives 5 slots.
    val maxLabels = (w / 56.dp).toInt().coerceAtLeast(1)
    // Ceiling division spreads labels over the ticks. Example: 12 ticks with 5 slots give every =
    // 3, so ticks 0, 3, 6 and 9 are labelled.
    val every = ((ladder.ticks.size + maxLabels - 1) / maxLabels).coerceAtLeast(1)
    // Dates sit ON the tick marks (left-aligned at the notch), not centered.
    ladder.ticks.forEachIndexed { i, tick ->
        val x = w * ladder.fraction(tick.day)
        // Only ticks whose index is a multiple of every are labelled; drawLadderAxis uses the same
        // every for its tall notches, so labels and tall notches coincide.
        if (i % every != 0) return@forEachIndexed
        // A label starting within 30 dp of the right edge is dropped rather than clipped.
        if (x < w - 30.dp) {
            Text(
                tick.label,
                modifier = Modifier.offset(x = x + 3.dp),
                color = TeddTokens.inkMuted, fontSize = 10.5.sp,
                softWrap = false, maxLines = 1,
            )
        }
    }
    // The axis lines are drawn in a 12 dp strip at the bottom of the 30 dp box, and the labels
    // occupy the space above it.
    Box(
        Modifier
            .fillMaxWidth()
            .height(12.dp)
            .align(Alignment.BottomStart)
            .drawBehind { drawLadderAxis(line, ladder, today, every) },
    )
}

/**
 * Draws one ladder track: month gridlines, the bar with its progress fill, a dashed outline
 * for undated bars and the today marker.
 */
private fun DrawScope.drawLadderTrack(
    track: Color, ladder: Ladder, bar: LadderBar, reveal: Float,
    tint: Color, today: Color, grid: Color,
) {
    // w and h are the track canvas size; every x coordinate below is a fraction of w.
    val w = size.width; val h = size.height
    val r = CornerRadius(h / 2f, h / 2f)
    // The grey pill background covers the whole ladder span, whatever the bar's own dates.
    drawRoundRect(track, cornerRadius = r)
    // Month gridlines, faint (skip the edges).
    ladder.ticks.forEach { t ->
        val x = ladder.fraction(t.day) * w
        // Lines within one pixel of either edge are skipped, so they do not sit on the rounded
        // ends.
        if (x > 1f && x < w - 1f) {
            drawLine(grid, Offset(x, 0f), Offset(x, h), strokeWidth = 1.dp.toPx())
        }
    }
    // Bars are at least 1.2 times the track height wide, but never wider than the track.
    val minW = (h * 1.2f).coerceAtMost(w)
    // endOfDay = true is passed for the end only, so the bar covers its last day; full is the
    // width before the reveal animation is applied.
    var sx = ladder.fraction(bar.start) * w
    val full = (ladder.fraction(bar.end, endOfDay = true) * w - sx).coerceAtLeast(minW)
    // Shift a bar that would overflow the right edge back inside the track.
    if (sx + full > w) sx = w - full
    // The reveal grows bars from their left edge: at reveal 0.5, a 100 px bar is drawn 50 px wide.
    val bw = full * reveal
    // Bars narrower than half a pixel are skipped, which also skips everything at reveal 0.
    if (bw > 0.5f) {
        val start = Offset(sx, 0f)
        val size = Size(bw, h)
        // Undated bars get a fainter fill, 0.10 against 0.26, and a dashed outline below, so they
        // read differently from bars with dates.
        if (bar.undated) {
            drawRoundRect(tint.copy(alpha = 0.10f), topLeft = start, size = size, cornerRadius = r)
        } else {
            drawRoundRect(tint.copy(alpha = 0.26f), topLeft = start, size = size, cornerRadius = r)
        }
        // The fill is a square-cornered rect clipped to the bar's pill, so its ends stay rounded.
        // Progress 40 on a 100 px bar fills 40 px.
        if (bar.progress > 0) {
            val path = Path()
            path.addRoundRect(RoundRect(sx, 0f, sx + bw, h, r))
            clipPath(path) {
                drawRect(tint.copy(alpha = if (bar.undated) 0.55f else 1f),
                    topLeft = start,
                    size = Size(bw * bar.progress / 100f, h))
            }
        }
        if (bar.undated) {
            // The outline is inset half a dp on each side, so the 1 dp dashed stroke stays inside
            // the bar.
            drawRoundRect(
                tint.copy(alpha = 0.7f), topLeft = Offset(sx + 0.5f.dp.toPx(), 0.5f.dp.toPx()),
                size = Size((bw - 1.dp.toPx()).coerceAtLeast(0f), h - 1.dp.toPx()),
                cornerRadius = r, style = Stroke(1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(4.dp.toPx(), 3.dp.toPx()))),
            )
        }
    }
    if (ladder.todayInRange) {
        // The same cell-centred x as on the axis; the line overshoots the track by 2 dp above and
        // below.
        val tx = (ladder.today - ladder.start + 0.5f) / ladder.days.toFloat() * w
        drawLine(today, Offset(tx, -2.dp.toPx()), Offset(tx, h + 2.dp.toPx()), strokeWidth = 1.5f.dp.toPx())
    }
}

// This part of the class holds the body of the dates dialog: the title, the start
// and end date fields, the helper line and the action buttons.
@Composable
private fun LadderDatesDialogContent(
    title: String,
    isStep: Boolean,
    startValue: MutableState<String>,
    endValue: MutableState<String>,
    inverted: Boolean,
    maxIso: String?,
    onSave: (String?, String?) -> Unit,
    onClose: () -> Unit,
) {
    // Width is capped at 420 dp inside 16 dp of side margin; the dialog disables the platform's
    // default width so this cap applies.
    Column(
        Modifier
            .padding(horizontal = 16.dp)
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(TeddTokens.rXl))
            .background(TeddTokens.bg, RoundedCornerShape(TeddTokens.rXl))
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                if (isStep) "DATES DE L'ÉTAPE" else "DATES DE LA SOUS-ÉTAPE",
                style = TeddType.overline,
                color = TeddTokens.inkMuted,
            )
            Text(
                title,
                style = TeddType.title2,
                color = TeddTokens.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The strings are read from the holders owned by LadderDatesDialog; edits write straight
        // back into them.
        val start = startValue.value
        val end = endValue.value
        // The start field can go no later than the chosen end, or the deadline bound when no end
        // is set.
        TeddDateField(
            label = "Début",
            value = start,
            onValueChange = { startValue.value = it },
            placeholder = if (isStep) "Dès le début de l'objectif" else "Dès le début de l'étape",
            maxDate = end.ifBlank { maxIso },
        )
        TeddDateField(
            label = "Échéance",
            value = endValue.value,
            onValueChange = { endValue.value = it },
            placeholder = if (isStep) "Jusqu'à la fin de l'objectif" else "Jusqu'à la fin de l'étape",
            minDate = startValue.value.ifBlank { null },
            maxDate = maxIso,
        )
        // When start is after end, the helper line turns into a red error and Save is disabled.
        Text(
            if (inverted) "Le début est après l'échéance." else "Sans date, la barre s'étale sur toute la durée.",
            fontSize = 11.5.sp,
            color = if (inverted) TeddTokens.danger else TeddTokens.inkMuted,
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Spacer(Modifier.weight(1f))
            TeddButton("Annuler", onClose, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Md)
            TeddButton(
                "Enregistrer",
                {
                    // Blank fields are saved as null, which the helper line and placeholders
                    // describe as spanning the whole duration.
                    onSave(
                        startValue.value.ifBlank { null },
                        endValue.value.ifBlank { null },
                    )
                },
                kind = TeddButtonKind.Primary,
                size = TeddButtonSize.Md,
                enabled = !inverted,
            )
        }
    }
}

@Composable
private fun LadderNotice(title: String, text: String) {
    // The centred, sunken block used for the no-deadline and no-steps cases.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TeddTokens.RSm))
            .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.RSm))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = TeddTokens.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(text, color = TeddTokens.inkMuted, fontSize = 12.sp)
    }
}

/** Draws the ladder's axis in a 30.dp high strip, inset horizontally by [LadderInset]. */
@Composable
private fun LadderAxis(ladder: Ladder) {
    // Both colours are read here in the composable and passed down, so the draw lambda does not
    // read TeddTokens itself.
    val line = TeddTokens.lineStrong
    val today = TeddTokens.laterite
    // This scope gives LadderAxisContent the constraints measured after the horizontal
    // padding, so any width it reads already excludes LadderInset on both sides.
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = LadderInset)
            .height(30.dp)
    ) { LadderAxisContent(ladder, line, today) }
}

// Plie ou déplie une étape selon son état ouvert.
private fun toggleFoldedStep(
    open: Boolean,
    folded: Set<String>,
    step: LadderStep,
    state: MutableState<Set<String>>,
) = setFoldedKeys(state, if (open) folded + step.bar.id else folded - step.bar.id)

// Ouvre l'éditeur de dates pour une barre.
private fun openDatesEditor(
    editing: MutableState<LadderDatesTarget?>,
    bar: LadderBar,
    isStep: Boolean,
) = setEditingTarget(editing, LadderDatesTarget(bar, isStep))

/** Puce cliquable des dates d'une barre : icône calendrier et libellé, teinte danger
 *  quand la barre est en retard. */
@Composable
private fun LadderDatesChip(bar: LadderBar, onClick: () -> Unit, small: Boolean = false) {
    // Late takes priority over undated, so a late undated bar is tinted danger.
    val tint = when { bar.late -> TeddTokens.danger; bar.undated -> TeddTokens.inkSubtle; else -> TeddTokens.inkMuted }
    Row(
        Modifier.teddClickable(onClick, shape = RoundedCornerShape(TeddTokens.RXs)).padding(horizontal = 5.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeddIcon("calendar", size = if (small) 10.dp else 11.dp, tint = tint)
        Text(
            ladderDatesLabel(bar) + (if (bar.late && !small) " · en retard" else ""),
            color = tint, fontSize = if (small) 10.5.sp else 11.sp, maxLines = 1,
        )
    }
}

/** Rail d'une barre de l'échelle, dessiné derrière une boîte pleine largeur ;
 *  la barre prend la teinte danger quand elle est en retard. */
@Composable
private fun LadderTrack(ladder: Ladder, bar: LadderBar, color: Color, reveal: Float, height: Dp) {
    // The tokens are read in composition and captured by the drawBehind lambda, where they become
    // the track, today-marker and gridline colours.
    val surface = TeddTokens.surfaceSunken
    val cellaire = TeddTokens.line
    val ink = TeddTokens.laterite
    // Late bars take the danger colour in place of the accent, for both the fill and the outline.
    val tint = if (bar.late) TeddTokens.danger else color
    Box(
        Modifier
            .fillMaxWidth()
            .height(height)
            .drawBehind {
                drawLadderTrack(
                    surface, ladder, bar, reveal,
                    tint, ink, cellaire,
                )
            },
    )
}

@Composable
private fun LadderDatesDialog(
    title: String, isStep: Boolean, start: String?, end: String?, maxIso: String?,
    onClose: () -> Unit, onSave: (String?, String?) -> Unit,
) {
    // Null dates become empty strings for editing; the dialog content turns blanks back into null
    // on save. These holders are not keyed by start or end.
    val ds = remember { mutableStateOf(start ?: "") }
    val de = remember { mutableStateOf(end ?: "") }
    // Pas de fin avant le début.
    val inverted = ds.value.isNotBlank() && de.value.isNotBlank() && ds.value > de.value
    // Dismissing the dialog outside its content calls onClose, which clears the editing target in
    // ObjectiveLadder and drops any unsaved input.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        LadderDatesDialogContent(title, isStep, ds, de, inverted, maxIso, onSave, onClose)
    }
}
