package org.dortador.project.ui.today

import com.valriza.db.Finance_account
import com.valriza.db.Finance_transaction
import com.valriza.db.Focus_session
import com.valriza.db.Task
import org.dortador.project.db.TODAY_ISO

// =============================================================================
// Today/Home — business logic.
// Pure Kotlin: no I/O, no platform APIs.
// =============================================================================

// Days of the week in FR (Monday-first).
val DAY_NAMES_FR = listOf(
    "Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche"
)

// FR month names (0-indexed).
val MONTH_NAMES_FR = listOf(
    "janvier", "février", "mars", "avril", "mai", "juin",
    "juillet", "août", "septembre", "octobre", "novembre", "décembre"
)

// Reference date for today — from the app clock.
val TODAY_HOME_ISO: String get() = TODAY_ISO

// Today's date with a fixed time of day, for greeting logic ("YYYY-MM-DDTHH:mm").
val TODAY_HOME_NOW: String get() = "${TODAY_ISO}T09:41"
// Note: 09:41 → "Bonjour".

// -----------------------------------------------------------------------
// Date helpers
// -----------------------------------------------------------------------

/**
 * Returns the time-of-day greeting from a "YYYY-MM-DDTHH:mm" string.
 * hour < 5 → "Bonne nuit", < 12 → "Bonjour", < 18 → "Bon après-midi", else "Bonsoir".
 */
fun friendlyGreeting(now: String = TODAY_HOME_NOW): String {
    // The hour comes from characters 11–12. A short or non-numeric string falls back to "Bonjour",
    // and an hour above 23 lands in "Bonsoir".
    val h = if (now.length >= 13) now.substring(11, 13).toIntOrNull() ?: return "Bonjour" else return "Bonjour"
    return when (h) {
        in 0..4  -> "Bonne nuit"
        in 5..11 -> "Bonjour"
        in 12..17 -> "Bon après-midi"
        else -> "Bonsoir"
    }
}

/** Formats the HH:mm part of an ISO datetime string. */
fun fmtTime(now: String = TODAY_HOME_NOW): String =
    if (now.length >= 16) now.substring(11, 16) else now

/**
 * Returns the source label for a task.
 * Task.parent_kind: "milestone" → Obj, "project" → Prj, else Lib.
 */
fun Task.source(): TaskSource = when (parent_kind) {
    "milestone" -> TaskSource.Obj
    "project"   -> TaskSource.Prj
    else        -> TaskSource.Lib
}

/**
 * Returns a friendly date string like "Mardi 14 juillet" from an ISO "YYYY-MM-DD".
 */
fun shortFriendlyToday(iso: String = TODAY_HOME_ISO): String {
    val dow = TodayDate.dowMondayZero(TodayDate.fromIso(iso))
    // The leading zero is dropped, so "05" becomes "5", while "00" stays "0".
    val day = iso.substring(8, 10).trimStart('0').ifEmpty { "0" }
    // A non-numeric month reads as janvier, and a month outside 1–12 gives no month name.
    val mo = (iso.substring(5, 7).toIntOrNull() ?: 1) - 1
    return "${DAY_NAMES_FR[dow]} $day ${MONTH_NAMES_FR.getOrNull(mo) ?: ""}"
}

/** Returns a short greeting "Bonjour Léa" from a time string. */
fun greetingForUser(name: String = "Léa", now: String = TODAY_HOME_NOW): String =
    "${friendlyGreeting(now)} $name"

// -----------------------------------------------------------------------
// Task focus pool
// -----------------------------------------------------------------------

/**
 * Returns the focus pool: open tasks due ≤ 7 days, sorted due ASC then orderIndex ASC.
 */
fun focusPool(tasks: List<Task>, max: Int = 6): List<Task> =
    tasks
        .filter { t -> t.is_deleted == 0L && t.status != "done" }
        .filter { t -> val d = daysLeft(t.due_date); d != null && d <= 7 }
        .sortedWith(compareBy({ it.due_date ?: "9999-99-99" }, { it.order_index }))
        .take(max)

// -----------------------------------------------------------------------
// Days-left helpers
// -----------------------------------------------------------------------

/**
 * Returns the number of days between today and an ISO due date string.
 * Returns null if dueDate is null, blank, fewer than 10 chars or unparsable.
 */
fun daysLeft(dueDate: String?, today: String = TODAY_HOME_ISO): Long? {
    if (dueDate.isNullOrBlank() || dueDate.length < 10) return null
    val t  = TodayDate.fromIso(today)
    // A due date that fromIso cannot parse yields null rather than an exception.
    val dl = runCatching { TodayDate.fromIso(dueDate.substring(0, 10)) }.getOrNull() ?: return null
    // This is negative when the task is overdue. focusPool has no lower bound, so every overdue
    // open task stays in the pool.
    return dl - t   // day-exact difference
}

/**
 * Formats a due date for display: "15 jui" style (day + first 3 letters of the month).
 */
fun fmtDueShort(dueDate: String?): String {
    if (dueDate.isNullOrBlank() || dueDate.length < 10) return ""
    val day = dueDate.substring(8, 10).trimStart('0').ifEmpty { "0" }
    val mo  = (dueDate.substring(5, 7).toIntOrNull() ?: 1) - 1
    // Month names are cut to three letters, so juin and juillet both show as "jui". A month
    // outside 01–12 leaves only the day and a trailing space.
    val moShort = MONTH_NAMES_FR.getOrNull(mo)?.take(3) ?: ""
    return "$day $moShort"
}

// -----------------------------------------------------------------------
// Focus chart
// -----------------------------------------------------------------------

/**
 * Returns the last [n] ISO dates ending today (oldest first).
 */
fun lastNDaysIso(n: Int, today: String = TODAY_HOME_ISO): List<String> {
    val end = TodayDate.fromIso(today)
    // i = 0 gives the oldest day, so n = 3 yields today−2, today−1, today. n ≤ 0 yields an empty
    // list.
    return (0 until n).map { i -> isoFromEpochDays(end - (n - 1 - i).toLong()) }
}

/** ISO date of the day that is [days] days since 1970-01-01 (inverse of
 *  TodayDate.fromIso; Hinnant civil_from_days). */
fun isoFromEpochDays(days: Long): String {
    // Adding 719468 shifts day 0 to 0000-03-01, so years start in March and the leap day falls at
    // the end of the year.
    val z = days + 719468
    // This is floor division: subtracting 146096 makes negative days round down into the earlier
    // 400-year era of 146097 days.
    val era = (if (z >= 0) z else z - 146096) / 146097
    val doe = (z - era * 146097).toInt()
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
    val y = (yoe + era * 400).toInt()
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    // mp counts months from March (0) to February (11).
    val mp = (5 * doy + 2) / 153
    val d = doy - (153 * mp + 2) / 5 + 1
    val m = if (mp < 10) mp + 3 else mp - 9
    // January and February belong to the next civil year in the March-based count.
    val year = if (m <= 2) y + 1 else y
    return "$year-${m.toString().padStart(2, '0')}-${d.toString().padStart(2, '0')}"
}

/**
 * Builds the focus series from a list of [Focus_session] records.
 * Returns a list of [n] minute totals ordered oldest→today.
 */
fun focusMinutesLastDays(n: Int, sessions: List<Focus_session>): List<Int> {
    val days = lastNDaysIso(n)
    val today = TodayDate.fromIso(TODAY_HOME_ISO)
    return days.map { iso ->
        val dayIdx = TodayDate.fromIso(iso)
        sessions
            .filter { it.is_deleted == 0L }
            .filter { s ->
                // Epoch-day of the session start vs target day — exact
                // integer arithmetic.
                val offsetFromToday = today - (s.started_at / 86_400_000L)
                val offsetFromIso = today - dayIdx
                // The match depends only on started_at and dayIdx; the two offsets passed in do
                // not change the result.
                offsetFromTodayMatches(offsetFromToday, offsetFromIso, s.started_at, dayIdx)
            }
            .sumOf { it.focus_minutes.toInt() }
    }
}

// Epoch-day equivalence: a session belongs to the target day if its start,
// read either as epoch-millis or as epoch-seconds, falls on that epoch day.
private fun offsetFromTodayMatches(
    @Suppress("UNUSED_PARAMETER") offsetFromTodayMs: Long,
    @Suppress("UNUSED_PARAMETER") offsetFromIso: Long,
    startedAt: Long,
    isoEpochDay: Long,
): Boolean {
    val asMsDay = startedAt / 86_400_000L
    // A start counts for the day if it matches when read either as epoch millis or as epoch
    // seconds. Both readings use whole UTC days (86_400_000 ms or 86_400 s), not local midnight.
    val asSecDay = startedAt / 86_400L
    return asMsDay == isoEpochDay || asSecDay == isoEpochDay
}

// -----------------------------------------------------------------------
// Day score
// -----------------------------------------------------------------------

/** Percentage (0–100) of today's tasks that are done; 0 when there are none. */
fun computeDayScore(todayTasksOpen: Int, todayTasksDone: Int): Int {
    val total = todayTasksOpen + todayTasksDone
    if (total == 0) return 0
    // The result truncates: 2 done and 1 open gives 66, not 67.
    return (todayTasksDone.toDouble() / total * 100).toInt().coerceIn(0, 100)
}

// -----------------------------------------------------------------------
// Finance helpers
// -----------------------------------------------------------------------

/**
 * Returns monthly income and expense totals for the given account.
 * Sums transactions whose date starts with the given month ("YYYY-MM").
 */
fun monthFinanceStats(
    txns: List<Finance_transaction>,
    accountId: String,
    ym: String = TODAY_HOME_ISO.substring(0, 7),
): Pair<Long, Long> {
    val filtered = txns.filter { t ->
        t.is_deleted == 0L &&
        t.account_id == accountId &&
        t.date.startsWith(ym)
    }
    val income  = filtered.filter { it.type == "income"  }.sumOf { it.amount }
    // Types other than "income" and "expense" count in neither total.
    val expense = filtered.filter { it.type == "expense" }.sumOf { it.amount }
    return Pair(income, expense)
}

// n-day balance series ending at the account's current balance (oldest →
// today). The series walks BACK from the current balance day by day,
// subtracting each newer day's net flow as it moves toward the past:
//     v[last]   = current balance
//     v[i-1]    = v[i] − netFlow(day i)
// where netFlow(day) = Σ income − Σ expense over the account's transactions
// dated THAT day. Days with no transactions keep the same value.
// Null account → n zeros.
fun balanceLastDays(
    n: Int,
    account: Finance_account?,
    txns: List<Finance_transaction>,
): List<Long> {
    if (account == null) return List(n) { 0L }
    val days = lastNDaysIso(n)
    val today = TODAY_HOME_ISO
    // netFlow per ISO day (this account only, live rows only).
    val flowByDay = txns
        .filter { it.is_deleted == 0L && it.account_id == account.id }
        .groupBy { it.date }
        .mapValues { (_, ts) -> ts.sumOf { if (it.type == "income") it.amount else -it.amount } }
    // Walk newest → oldest.
    val balByDay = HashMap<String, Long>(n + 1)
    balByDay[today] = account.balance
    var cur = account.balance
    // days is oldest→newest; iterate reversed so each day's balance is known
    // before the older neighbour.
    var previousDay = today
    for (i in days.indices.reversed()) {
        val day = days[i]
        // The newest entry of days is always today, so the series always ends at the current
        // balance.
        if (day == today) {
            balByDay[day] = account.balance
        } else {
            // The day AFTER `day` (the newer neighbour) determined cur already.
            val flow = flowByDay[previousDay] ?: 0L
            // Moving one day back removes the newer day's net flow: a balance of 1000 with +200
            // net today gives 800 for yesterday. Income adds, every other type subtracts, and
            // flows are keyed by the exact date string.
            cur -= flow
            balByDay[day] = cur
            previousDay = day
        }
    }
    return days.map { balByDay[it] ?: account.balance }
}
