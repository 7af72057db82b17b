/*
 * Builds a compact health summary from a project's tasks and draws it as a strip.
 * computeProjectHealth drops deleted tasks and splits open from finished work, using either the
 * legacy "done" status or a terminal status id. It then packs overdue, recent-done, next-action
 * and staleness figures into a ProjectHealth. ProjectHealthStrip renders that value together with
 * done/total counts supplied separately by the caller. It reports taps through callbacks that open
 * a task or send the next action to focus. daysSince and estimateLabel are standalone helpers.
 */
package org.dortador.project.ui.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.ProjectStatus
import com.valriza.db.Task
import org.dortador.project.db.nowMillis
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddFineProgress
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTagTone
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * stalled is true when open work exists and stalest has reached STALE_DAYS. For example, open 3
 * and stalest 7 gives stalled; open 0 is never stalled, whatever stalest is.
 */
data class ProjectHealth(
    val open: Int,
    val overdue: Int,
    val doneThisWeek: Int,
    val nextAction: Task?,
    /** Âge (jours) de la tâche ouverte la plus ancienne. */
    val stalest: Long,
) {
    /** Projet qui stagne : du travail ouvert mais rien bougé depuis 7 jours. */
    val stalled: Boolean get() = open > 0 && stalest >= STALE_DAYS
}

/**
 * Whole-day threshold shared by the stalled check and the window for counting recently finished
 * tasks.
 */
const val STALE_DAYS = 7

/**
 * Integer division truncates to whole days, so an update 36 hours ago gives 1. Timestamps later
 * than now clamp to 0 instead of going negative.
 */
fun daysSince(updatedAt: Long, now: Long = nowMillis()): Long =
    ((now - updatedAt) / 86_400_000L).coerceAtLeast(0L)

/** Derives the compact signal from raw columns. Terminal = status flag or the
 *  legacy `done` value. */
fun computeProjectHealth(tasks: List<Task>, statuses: List<ProjectStatus>): ProjectHealth {
    // Ids of statuses whose is_terminal flag is 1. Collecting them into a HashSet keeps the
    // per-task membership checks cheap.
    val terminalIds = statuses.filter { it.is_terminal == 1L }.map { it.id }.toHashSet()
    // Soft-deleted tasks (is_deleted other than 0) are excluded from every figure below.
    val live = tasks.filter { it.is_deleted == 0L }
    // A task counts as open only when neither the legacy "done" string nor a terminal status id
    // marks it finished.
    val open = live.filter { it.status != "done" && it.status_id !in terminalIds }
    // today and now are read once, so every task in this pass is judged against the same instant.
    val today = TeddDates.todayIso
    val now = org.dortador.project.db.nowMillis()
    // Due dates are compared as strings with today's ISO date, so a task due today is not overdue.
    // Null or blank dates never count.
    val overdue = open.count { !it.due_date.isNullOrBlank() && it.due_date!! < today }
    // Finished tasks touched within the last STALE_DAYS days.
    val doneThisWeek = live.count {
        (it.status == "done" || it.status_id in terminalIds) &&
            daysSince(it.updated_at, now) <= STALE_DAYS
    }
    // Orders by earliest due date, with missing dates sorted after real ones through the
    // "9999-99-99" sentinel. Ties go to high, then medium, then any other priority, then
    // order_index. The result is null when nothing is open.
    val nextAction = open
        .sortedWith(
            compareBy<Task> { it.due_date ?: "9999-99-99" }
                .thenBy { when (it.priority) { "high" -> 0; "medium" -> 1; else -> 2 } }
                .thenBy { it.order_index },
        )
        .firstOrNull()
    // Takes the smallest day count among open tasks, measured from each task's last update. Open
    // tasks touched 2 and 9 days ago give 2, and no open tasks give 0.
    val stalest = open.minOfOrNull { daysSince(it.updated_at, now) } ?: 0L
    return ProjectHealth(
        open.size,
        overdue,
        doneThisWeek,
        nextAction,
        stalest,
    )
}

/** Health strip: fine progress (task count, no percentage),
 * alert tags (overdue / stalled), and the single next action with a
 * "Faire maintenant" button. */
@Composable
fun ProjectHealthStrip(
    health: ProjectHealth,
    onOpenTask: (String) -> Unit,
    onSendToFocus: ((Task) -> Unit)?,
    horizontalPadding: Dp,
    /** Done / total task counts, shown as a count (never a percentage). */
    done: Int = 0,
    total: Int = 0,
) {
    // The same shape feeds both background and border, so the outline follows the filled corners.
    val shape = RoundedCornerShape(TeddTokens.RMd)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding)
            .background(TeddTokens.surface, shape)
            .border(1.dp, TeddTokens.line, shape),
    ) {
        // Progress + status tags.
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The fraction is guarded against total 0 to avoid dividing by zero; for example,
                // 3 of 12 gives 0.25.
                TeddFineProgress(
                    if (total > 0) done.toFloat() / total else 0f,
                    Modifier.weight(1f),
                    height = 6.dp,
                )
                // Shows the raw count, such as "3 sur 12", or a no-task label when total is 0.
                Text(
                    if (total == 0) "Aucune tâche" else "$done sur $total",
                    color = TeddTokens.ink, style = TeddType.monoSm,
                )
            }
            // The alert row is emitted only when at least one alert applies, so no empty spaced
            // row is laid out.
            if (health.overdue > 0 || health.stalled) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (health.overdue > 0) {
                        TeddTag("${health.overdue} en retard", tone = TeddTagTone.Warning, icon = "alert")
                    }
                    if (health.stalled) {
                        TeddTag("Rien n'a bougé depuis ${health.stalest} j", icon = "clock")
                    }
                }
            }
        }

        // Next action.
        val next = health.nextAction
        // The divider and the next-action block appear only when computeProjectHealth found an
        // open task.
        if (next != null) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(TeddTokens.line))
            // The remembered source combined with a null indication makes the block clickable
            // without ripple feedback.
            val src = remember { MutableInteractionSource() }
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable(interactionSource = src, indication = null) { onOpenTask(next.id) }
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("À FAIRE ENSUITE", color = TeddTokens.inkMuted, style = TeddType.overline)
                Text(
                    next.title,
                    color = TeddTokens.ink, style = TeddType.bodyStrong,
                    maxLines = 2,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    val due = next.due_date
                    if (!due.isNullOrBlank()) {
                        // Uses the same string comparison as the overdue count, so this tag agrees
                        // with the overdue tag above.
                        val late = due < TeddDates.todayIso
                        // Falls back to the raw date string when formatRelative returns null.
                        TeddTag(
                            (TeddDates.formatRelative(due) ?: due) + if (late) " · en retard" else "",
                            tone = if (late) TeddTagTone.Warning else TeddTagTone.Neutral,
                            icon = "calendar",
                        )
                    }
                    next.estimated_minutes?.let {
                        Text("$it min", color = TeddTokens.inkMuted, style = TeddType.monoSm.copy(fontSize = 11.sp))
                    }
                    // The weighted spacer pushes the focus button to the row's trailing edge.
                    Spacer(Modifier.weight(1f))
                    // The focus button is omitted when the caller passes no callback.
                    if (onSendToFocus != null) {
                        TeddButton(
                            "Faire maintenant",
                            onClick = { onSendToFocus(next) },
                            kind = TeddButtonKind.Primary, size = TeddButtonSize.Sm, icon = "focus",
                        )
                    }
                }
            }
        }
    }
}

/** "25 → 18 min" / "25 min" / "18 min faites" — components omitted when null. */
fun estimateLabel(estimated: Long?, real: Long?): String? {
    // Zero or negative real minutes count as absent, so the label reads "25 min" rather than "25 →
    // 0 min".
    val r = real?.takeIf { it > 0 }
    return when {
        // With estimated 25 and real 18, this gives "25 → 18 min"; with real only, it gives "18
        // min faites"; with neither, it returns null.
        estimated != null && r != null -> "$estimated → $r min"
        estimated != null -> "$estimated min"
        r != null -> "$r min faites"
        else -> null
    }
}
