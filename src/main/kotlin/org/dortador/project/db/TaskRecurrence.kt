package org.dortador.project.db

import org.dortador.project.ui.TeddDates

enum class TaskRecurrence(val key: String, val label: String) {
    None("none", "Une seule fois"),
    Daily("daily", "Chaque jour"),
    Weekdays("weekdays", "En semaine"),
    Weekly("weekly", "Chaque semaine"),
    Monthly("monthly", "Chaque mois");

    companion object {
        /**
         * A null or unknown key maps to None, which is treated as non-recurring.
         */
        fun of(raw: String?): TaskRecurrence = entries.firstOrNull { it.key == raw } ?: None
    }
}

/**
 * Next occurrence of a recurring task, strictly after [fromIso].
 *
 * Monday starts the week. Returns null for a non-recurring task or an
 * unparseable date.
 */
fun nextOccurrence(recurrence: TaskRecurrence, fromIso: String): String? {
    val days = TeddDates.daysFromIso(fromIso) ?: return null
    return when (recurrence) {
        TaskRecurrence.None -> null
        TaskRecurrence.Daily -> TeddDates.isoFromDays(days + 1)
        TaskRecurrence.Weekdays -> {
            var d = days + 1
            // Lundi = 0 … Samedi = 5 : on saute le week-end.
            while (TeddDates.weekdayMondayZero(d) >= 5) d++
            TeddDates.isoFromDays(d)
        }
        TaskRecurrence.Weekly -> TeddDates.isoFromDays(days + 7)
        TaskRecurrence.Monthly -> {
            // The fixed offsets rely on fromIso having parsed as an ISO date above.
            val year = fromIso.substring(0, 4).toInt()
            val month = fromIso.substring(5, 7).toInt()
            val day = fromIso.substring(8, 10).toInt()
            val nextMonth = if (month == 12) 1 else month + 1
            val nextYear = if (month == 12) year + 1 else year
            // Day 31 becomes 30 in a 30-day month. Later steps start from 30, so the day never
            // climbs back to 31.
            val clamped = day.coerceAtMost(TeddDates.daysInMonth(nextYear, nextMonth))
            "${nextYear.toString().padStart(4, '0')}-" +
                "${nextMonth.toString().padStart(2, '0')}-" +
                clamped.toString().padStart(2, '0')
        }
    }
}

/**
 * First occurrence of a recurring task on or after [todayIso].
 *
 * Returns the stored occurrence when it already falls today or later,
 * otherwise the next one that does. A task with no valid due date is
 * anchored on today. Null means the task is not recurring.
 */
fun catchUpOccurrence(
    recurrence: TaskRecurrence,
    dueIso: String?,
    todayIso: String = TODAY_ISO,
): String? {
    if (recurrence == TaskRecurrence.None) return null
    val today = TeddDates.daysFromIso(todayIso) ?: return null
    // A missing or invalid due date yields today itself.
    var current = dueIso?.takeIf(TeddDates::isValidIso) ?: return todayIso
    // Garde-fou : borne le nombre d'itérations sur un champ de date corrompu.
    var guard = 0
    // A date that cannot be parsed counts as today and ends the loop. Once the guard is hit, the
    // result may still be before today.
    while ((TeddDates.daysFromIso(current) ?: today) < today && guard < 800) {
        current = nextOccurrence(recurrence, current) ?: break
        guard++
    }
    return current
}
