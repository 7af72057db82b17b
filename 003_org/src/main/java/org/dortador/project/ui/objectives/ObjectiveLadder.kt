package org.dortador.project.ui.objectives

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valriza.db.Milestone
import com.valriza.db.Objective

import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddTokens

import kotlinx.coroutines.launch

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
    val accentColor = accent ?: TeddTokens.limeStrong
    val scope = rememberCoroutineScope()
    // The first frames get an empty list until the repository emits. Until then, steps show no
    // sub-tasks.
    val tasksAll by repos.tasks.observeAll().collectAsState(emptyList())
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
    // todayIso is read here but is not a key. The ladder's "today" only moves when the objective,
    // the milestones or the tasks change.
    val ladder = remember(objective, milestones, tasksByStep) {
        buildLadder(objective, milestones, tasksByStep, TeddDates.todayIso)
    }
    if (ladder == null) {
        LadderNotice(
            "Pas d'échelle sans échéance",
            "Donne une échéance à l'objectif (« Modifier ») pour voir ses étapes dans le temps.",
        )
        return
    }
    if (ladder.steps.isEmpty()) {
        LadderNotice(
            "Aucune étape pour l'instant",
            "Découpe l'objectif en étapes pour les poser sur l'échelle.",
        )
        return
    }

    // Déroulé d'entrée, rejoué à chaque changement d'objectif.
    var shown by remember(objective.id) { mutableStateOf(false) }
    // shown starts false, and this effect flips it after the first composition. That makes reveal
    // animate from 0 to 1 over 520 ms each time the objective changes.
    LaunchedEffect(objective.id) { shown = true }
    val reveal by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(durationMillis = 520),
    )

    // Repli des sous-tâches, par objectif, en mémoire seulement. Au-delà de
    // 12 sous-tâches, tout est replié sauf la première étape ouverte.
    val totalSubs = ladder.steps.sumOf { it.subs.size }
    // This is the first unfinished step that has sub-tasks. If there is none and the total is over
    // 12, every step starts folded.
    val autoOpen = ladder.steps.firstOrNull { !it.bar.done && it.subs.isNotEmpty() }?.bar?.id
    // Null means the user has not toggled anything yet, so the automatic fold is recomputed from
    // the current ladder on every pass. The first toggle stores an explicit set, which then stays
    // fixed until objective.id changes.
    var folded by remember(objective.id) { mutableStateOf<Set<String>?>(null) }
    // Example: with 3 steps of 5 sub-tasks (15 in total), two steps are folded and autoOpen stays
    // open. With 12 or fewer, nothing is folded.
    val collapsed = folded ?: if (totalSubs <= 12) {
        emptySet()
    } else {
        ladder.steps.map { it.bar.id }.filterNot { it == autoOpen }.toSet()
    }

    var editing by remember { mutableStateOf<LadderDatesTarget?>(null) }
    // If the deadline is null or does not parse, the countdown and the overdue check use the
    // ladder's end day instead.
    val deadlineDay = TeddDates.daysFromIso(objective.deadline) ?: ladder.end

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // ── Bandeau : période + compte à rebours vers l'échéance ──
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "${ladder.start.let { formatDateFr(TeddDates.isoFromDays(it)) }} → " +
                        "${ladder.end.let { formatDateFr(TeddDates.isoFromDays(it)) }} · ${ladder.days} j",
                color = TeddTokens.inkMuted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // An objective whose status is "done" is never shown as overdue, even when its
            // deadline has passed.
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
            LadderStepCard(
                index = index,
                step = step,
                ladder = ladder,
                accent = accentColor,
                reveal = reveal,
                isOpen = expanded,
                onToggleSubs = {
                    folded = collapsed.toMutableSet().apply {
                        // This starts from collapsed, so it may start from the automatic set. The
                        // first click keeps that fold and flips only this step.
                        if (expanded) add(step.bar.id) else remove(step.bar.id)
                    }
                },
                onEdit = { bar, isStep -> editing = LadderDatesTarget(bar, isStep) },
            )
        }

        // ── Légende ──
        Row(
            modifier = Modifier.padding(horizontal = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box(Modifier.size(7.dp).background(TeddTokens.laterite, CircleShape))
            Text("aujourd'hui", color = TeddTokens.inkMuted, fontSize = 11.sp)
            Spacer(Modifier.width(8.dp))
            // This legend swatch uses the same fading accent gradient as undated bars that span
            // the whole period.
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

    editing?.let { target ->
        LadderDatesDialog(
            title = target.bar.title,
            isStep = target.isStep,
            startIso = target.bar.startIso,
            endIso = target.bar.endIso,
            // Borne repère seulement pour une étape dont l'échéance est valide.
            deadline = objective.deadline?.takeIf { target.isStep && TeddDates.isValidIso(it) },
            onDismiss = { editing = null },
            onConfirm = { startIso, endIso ->
                val current = editing ?: return@LadderDatesDialog
                val task = current.bar.task ?: return@LadderDatesDialog
                scope.launch {
                    // Only the dates change. Title, status, description and reminder are passed
                    // back as they were. Bars without a task return before this point and are
                    // never persisted.
                    repos.tasks.updateTask(
                        task = task,
                        title = task.title,
                        status = task.status,
                        description = task.description,
                        startIso = startIso,
                        dueIso = endIso,
                        remindAtMs = task.remind_at,
                    )
                }
            },
        )
    }
}
