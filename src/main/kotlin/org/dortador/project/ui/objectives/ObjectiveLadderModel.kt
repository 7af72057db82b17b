package org.dortador.project.ui.objectives

import com.valriza.db.Milestone
import com.valriza.db.Objective
import com.valriza.db.Task
import org.dortador.project.db.civilFromDays
import org.dortador.project.ui.TeddDates

/**
 * Le modèle de l'échelle (ladder) et les fonctions pures.
 */

/** Mois FR courts des échelles de temps. */
private val LADDER_MONTHS = listOf("janv.", "févr.", "mars", "avr.", "mai", "juin",
    "juil.", "août", "sept.", "oct.", "nov.", "déc.")

/** Une date doit passer la validation ISO pour exister. */
private fun validIso(iso: String?): String? {
    // Blank or malformed dates become null, so callers treat them as unset.
    return iso?.trim()?.takeIf { TeddDates.isValidIso(it) }
}

/**
 * Échelle de temps (Gantt) de l'objectif ouvert. @param todayIso date du jour ("AAAA-MM-JJ"),
 * injectée pour que la fonction reste pure. Null si l'échéance de l'objectif ou todayIso est
 * invalide.
 */
fun buildLadder(
    objective: Objective,
    milestones: List<Milestone>,
    tasksByMilestone: Map<String, List<Task>>,
    todayIso: String,
): Ladder? {
    val deadline = TeddDates.daysFromIso(validIso(objective.deadline)) ?: return null
    val today = TeddDates.daysFromIso(todayIso) ?: return null
    // created_at is in epoch milliseconds, so integer division gives whole days since the epoch,
    // e.g. 172_800_000 → 2.
    val created = (objective.created_at / 86_400_000L).toInt()
    val allDates = buildList {
        milestones.forEach { ms ->
            TeddDates.daysFromIso(validIso(ms.start_date))?.let { add(it) }
            TeddDates.daysFromIso(validIso(ms.deadline))?.let { add(it) }
            (tasksByMilestone[ms.id] ?: emptyList()).forEach { t ->
                TeddDates.daysFromIso(validIso(t.start_date))?.let { add(it) }
                TeddDates.daysFromIso(validIso(t.due_date))?.let { add(it) }
            }
        }
    }
    // La grille couvre la création de l'objectif, toutes les dates saisies et l'échéance.
    val axisEnd = maxOf(deadline, allDates.maxOrNull() ?: deadline)
    // Bounding by axisEnd keeps axisStart <= axisEnd even when the objective was created after
    // every date.
    val axisStart = minOf(created, minOf(allDates.minOrNull() ?: created, axisEnd))

    fun buildLadderBar(
        id: String, title: String, start: String?, end: String?,
        parentStart: Int, parentEnd: Int, progress: Int, done: Boolean,
    ): LadderBar {
        val s = validIso(start); val e = validIso(end)
        var endDay = TeddDates.daysFromIso(e) ?: parentEnd
        // A missing start falls back to the parent's start, but never later than endDay.
        var startDay = TeddDates.daysFromIso(s) ?: minOf(parentStart, endDay)
        // An inverted range collapses to one day: a defaulted end moves up to the start, otherwise
        // the explicit end wins.
        if (endDay < startDay) { if (e == null) endDay = startDay else startDay = endDay }
        // A bar is overdue only when it is not done and an explicit end lies before today.
        return LadderBar(id, title, startDay, endDay, s, e,
            progress.coerceIn(0, 100), done, !done && e != null && endDay < today)
    }

    val ladder = milestones.map { ms ->
        val tasks = tasksByMilestone[ms.id].orEmpty()
        val bar = buildLadderBar(ms.id, ms.title, ms.start_date, ms.deadline, axisStart, axisEnd,
            ms.progress.toInt(), ms.progress >= 100L)
        val childTasks = tasks.map { t ->
            val done = t.status == "done"
            // Task defaults come from the milestone's bar, not from the whole axis.
            buildLadderBar(t.id, t.title, t.start_date, t.due_date, bar.start, bar.end,
                if (done) 100 else 0, done)
        }
        LadderStep(bar, childTasks)
    }
    return Ladder(axisStart, axisEnd, today, ladder, ladderTicks(axisStart, axisEnd))
}

/** Marqueurs de la grille : chaque lundi (<= 45 jours), début de mois sinon. */
fun ladderTicks(start: Int, end: Int): List<LadderTick> {
    val span = end - start + 1
    // The span counts both ends; up to 45 days, there is one tick per Monday.
    if (span <= 45) {
        return (start..end)
            .filter { TeddDates.weekdayMondayZero(it) == 0 }
            .map { d -> civilFromDays(d).let { (_, m, day) -> LadderTick(d, "$day ${LADDER_MONTHS[m - 1]}") } }
    }
    val ticks = ArrayList<LadderTick>()
    var (y, m) = civilFromDays(start).let { (yy, mm, _) -> yy to mm }
    while (true) {
        val d = TeddDates.daysFromCivil(y, m, 1)
        if (d > end) break
        // Skips the first day of start's own month when it falls before start.
        if (d >= start) {
            ticks.add(LadderTick(d,
                if (m == 1 || span > 366) "${LADDER_MONTHS[m - 1]} ${(y % 100).toString().padStart(2, '0')}"
                else LADDER_MONTHS[m - 1]))
        }
        if (m == 12) { m = 1; y += 1 } else m += 1
    }
    return ticks
}

/** Libellé des dates d'une brique ("dès le X" / "jusqu'au X" / "D → F"). */
fun ladderDatesLabel(bar: LadderBar): String {
    val s = bar.startIso; val e = bar.endIso
    return when {
        s != null && e != null -> "${ladderDatesLabelShort(s)} → ${ladderDatesLabelShort(e)}"
        e != null -> "jusqu'au ${ladderDatesLabelShort(e)}"
        s != null -> "dès le ${ladderDatesLabelShort(s)}"
        else -> "Sans date"
    }
}

/** Compte à rebours vers l'échéance de l'objectif, depuis aujourd'hui. */
fun ladderCountdown(objectiveDeadline: Int, ladder: Ladder): String = when {
    ladder.today < ladder.start -> "commence dans ${ladder.start - ladder.today} j"
    ladder.today == objectiveDeadline -> "échéance aujourd'hui"
    ladder.today < objectiveDeadline -> "${objectiveDeadline - ladder.today} j restants"
    else -> "échéance passée de ${ladder.today - objectiveDeadline} j"
}

private fun ladderDatesLabelShort(iso: String): String {
    // Unparseable dates are shown as stored.
    val d = TeddDates.daysFromIso(iso) ?: return iso
    val (_, m, day) = civilFromDays(d)
    return "$day ${LADDER_MONTHS[m - 1]}"
}
