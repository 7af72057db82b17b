/*
 * Pure helpers for the Pomodoro screens: they resolve a planned item's display title, format a
 * countdown, shift ISO dates and count completed items. resolveItemTitle only reads from id-keyed
 * entity maps that the caller has already loaded. statsFromItems builds the ProgressStats that the
 * progress display reads.
 */
package org.dortador.project.ui.pomodoro

import com.valriza.db.Milestone
import com.valriza.db.Objective
import com.valriza.db.Organization
import com.valriza.db.Pomodoro_item
import com.valriza.db.Project
import com.valriza.db.Task
import org.dortador.project.db.TODAY_ISO

/**
 * Helpers purs du module Pomodoro.
 */

/** Today local ISO date "YYYY-MM-DD". */
val POM_TODAY_ISO: String get() = TODAY_ISO

/** Slots de durée Pomodoro proposés au picker de planning (en minutes). */
val POM_PRESET_DURATIONS = listOf(5, 15, 25, 45, 60, 90)

/**
 * Résout le titre + contexte d'un `Pomodoro_item` à partir des 5 dictionnaires d'entités loadées.
 */
fun resolveItemTitle(
    item: Pomodoro_item,
    tasksById: Map<String, Task>,
    milestonesById: Map<String, Milestone>,
    objectivesById: Map<String, Objective>,
    projectsById: Map<String, Project>,
    organizationsById: Map<String, Organization>,
): ResolvedTitle {
    // Only action and project_task items look up a task. The other types take custom_title or a
    // fixed default together with a fixed context. An unknown source_type gets the untitled
    // fallback.
    return when (item.source_type) {
        "action" -> {
            // A missing task returns early with an empty context and no minutes. Otherwise the
            // context joins the milestone title and then the objective title, dropping any that
            // are absent, so a milestone with no objective gives its title alone.
            val task = tasksById[item.source_id] ?: return ResolvedTitle("Sans titre", "")
            val milestone = task.parent_id?.let { milestonesById[it] }
            val objective = milestone?.objective_id?.let { objectivesById[it] }
            ResolvedTitle(
                title = task.title,
                context = listOfNotNull(milestone?.title, objective?.title).joinToString(" · "),
                minutes = task.estimated_minutes?.toInt(),
            )
        }
        "project_task" -> {
            val task = tasksById[item.source_id] ?: return ResolvedTitle("Sans titre", "")
            val project = task.parent_id?.let { projectsById[it] }
            val org = project?.organization_id?.let { organizationsById[it] }
            ResolvedTitle(
                title = task.title,
                context = listOfNotNull(project?.name, org?.name).joinToString(" · "),
                minutes = task.estimated_minutes?.toInt(),
            )
        }
        "exercise_task" -> ResolvedTitle(
            title = item.custom_title ?: "Tâche exercice",
            context = "Tâche · Exercice",
        )
        "quick" -> ResolvedTitle(
            title = item.custom_title ?: "Tâche rapide",
            context = "Tâche rapide · Pomodoro",
            minutes = item.estimated_minutes?.toInt(),
        )
        "exercise" -> ResolvedTitle(
            title = item.custom_title ?: "Exercice",
            context = "Challenge · Exercice",
        )
        else -> ResolvedTitle("Sans titre", "")
    }
}

/** Format mm:ss à partir d'un nombre de secondes. */
fun formatMmSs(remainingSec: Int): String {
    // Negative input clamps to 00:00. Minutes are not capped, so 3725 seconds gives 62:05.
    val s = remainingSec.coerceAtLeast(0)
    val m = s / 60
    val r = s % 60
    return "${m.toString().padStart(2, '0')}:${r.toString().padStart(2, '0')}"
}

/** Décale une date ISO `YYYY-MM-DD` de N jours en arrière (negative) ou futur (positif). */
fun isoAddDays(iso: String, days: Int): String {
    if (days == 0) return iso
    val parts = iso.split("-")
    // Input that does not split into three dash-separated numeric parts is returned unchanged.
    if (parts.size != 3) return iso
    var y = parts[0].toIntOrNull() ?: return iso
    var m = parts[1].toIntOrNull() ?: return iso
    var d = parts[2].toIntOrNull() ?: return iso
    var remaining = days
    // Steps forward one day at a time, so the cost grows with the size of days. For example,
    // 2024-02-28 plus 2 passes through 2024-02-29 and ends at 2024-03-01.
    while (remaining > 0) {
        d++
        if (d > daysInMonth(y, m)) { d = 1; m++; if (m > 12) { m = 1; y++ } }
        remaining--
    }
    // Going back from day 1 moves to the last day of the previous month, so 2023-03-01 minus 1
    // gives 2023-02-28.
    while (remaining < 0) {
        d--
        if (d < 1) { m--; if (m < 1) { m = 12; y-- }; d = daysInMonth(y, m) }
        remaining++
    }
    return "${y.toString().padStart(4, '0')}-${m.toString().padStart(2, '0')}-${d.toString().padStart(2, '0')}"
}

private fun daysInMonth(year: Int, month: Int): Int = when (month) {
    1, 3, 5, 7, 8, 10, 12 -> 31
    4, 6, 9, 11 -> 30
    // Uses the Gregorian leap-year rule: 2000 gets 29 days, 1900 gets 28.
    2 -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
    else -> 30
}

/** Retourne `done`/`total` des items planifiés (statut `completed`). */
fun statsFromItems(items: List<Pomodoro_item>): ProgressStats {
    val total = items.size
    // Any nonzero completed flag counts as done.
    val done = items.count { it.completed != 0L }
    return ProgressStats(total, done)
}
