/*
 * Groups sync entity kinds into backup domains, counts each domain's rows in the database, and
 * turns those counts into UI module entries with an estimated size. The remaining helpers are pure
 * date and schedule logic for the backup screen: counting this month's successful runs, judging
 * how stale the last sync is, predicting the next automatic backup, and formatting ISO strings and
 * epoch milliseconds as French labels. All day arithmetic uses whole UTC days from dividing by
 * 86,400,000, so "today" and month starts are UTC dates rather than local ones.
 */
package org.dortador.project.ui.backup

import com.valriza.db.TeddDatabase
import org.dortador.project.db.civilFromDays
import org.dortador.project.db.nowMillis
import org.dortador.project.sync.EntityKind
import org.dortador.project.sync.SyncEntityOps
import org.dortador.project.sync.SyncRunEntry

// ─── Domaines ────────────────────────────────────────────────────────────

val BACKUP_DOMAINS: List<BackupDomain> = listOf(
    BackupDomain("d_profile", "Profil & préférences", "users",
        listOf(EntityKind.UserProfile)),
    BackupDomain("d_obj", "Objectifs", "target",
        listOf(EntityKind.Category, EntityKind.Objective, EntityKind.Milestone)),
    BackupDomain("d_proj", "Projets", "grid",
        listOf(EntityKind.Organization, EntityKind.Project, EntityKind.ProjectStatus, EntityKind.Task)),
    BackupDomain("d_focus", "Focus & Pomodoro", "focus",
        listOf(EntityKind.FocusSession, EntityKind.PomodoroSession, EntityKind.PomodoroItem,
               EntityKind.PomodoroCheck, EntityKind.TimeBlock)),
    BackupDomain("d_finance", "Finance", "wallet",
        listOf(EntityKind.FinanceAccount, EntityKind.FinanceCategory, EntityKind.FinanceTransaction,
               EntityKind.ExpenseList, EntityKind.ExpenseListItem, EntityKind.ExpenseEntry,
               EntityKind.Simulation, EntityKind.SimulationLine,
               EntityKind.Loan, EntityKind.LoanPayment)),
    BackupDomain("d_portfolio", "Portfolio & compétences", "cards",
        listOf(EntityKind.CompetenceFamily, EntityKind.Competence, EntityKind.CompetenceCriterion,
               EntityKind.PortfolioPiece, EntityKind.PortfolioPieceCompetence)),
    BackupDomain("d_notes", "Notes & cartes heuristiques", "notes",
        listOf(EntityKind.Notebook, EntityKind.Note, EntityKind.MindMap,
               EntityKind.MindMapNode, EntityKind.MindMapNodeNote)),
    BackupDomain("d_relations", "Relations (chiffrées)", "users",
        listOf(EntityKind.RelationVault, EntityKind.RelationItem)),
    BackupDomain("d_wall", "Mur : citations et idées", "quote",
        listOf(EntityKind.WallCard)),
)

// ─── Helpers d'agrégation ────────────────────────────────────────────────

private const val KB_PER_ROW = 0.2  // estimation ~200 octets par ligne

/** Calcule un [BackupDomainStats] par domaine en lisant la BDD. */
fun computeDomainStats(db: TeddDatabase): List<BackupDomainStats> = BACKUP_DOMAINS.map { d ->
    val total = d.entities.sumOf { SyncEntityOps.countAll(it, db) }
    // The size is only an estimate from row counts, and toInt truncates it: 1,000 rows gives 200
    // KB, while 4 rows gives 0 KB.
    BackupDomainStats(d, total, sizeKb = (total * KB_PER_ROW).toInt())
}

fun List<BackupDomainStats>.toUiModules(): List<BackupModule> = map {
    // A module is enabled only when its domain has at least one row, so an empty domain appears
    // disabled.
    BackupModule(
        id = it.domain.id,
        name = it.domain.name,
        icon = it.domain.icon,
        enabled = it.rowCount > 0,
        sizeKb = it.sizeKb,
        rowCount = it.rowCount,
    )
}

/** Compte les sauvegardes réussies (success OU ayant poussé >0 lignes) depuis le 1er du mois. */
fun successesThisMonth(history: List<SyncRunEntry>, now: Long): Int {
    val (y, m, _) = civilFromDays((now / 86_400_000L).toInt())
    // This is midnight UTC on the 1st of the current month, in milliseconds, and a run started
    // exactly at that instant still counts.
    val monthStart = (computeDaysOfFirstOfMonth(y, m)) * 86_400_000L
    // A failed run still counts if it pushed at least one row.
    return history.count { (it.success || it.pushedCount > 0) && it.startedAt >= monthStart }
}

/**
 * Returns days since the epoch for the 1st of month mo, using a March-based year so February's
 * leap day falls at the end. For the epoch's own month (y = 1970, mo = 1): yAdj = 1969, era = 4,
 * yoe = 369, doy = 306, doe = 134685 + 92 − 3 + 306 = 135080, and 584388 + 135080 − 719468 = 0.
 */
private fun computeDaysOfFirstOfMonth(y: Int, mo: Int): Long {
    // Inverse de civilFromDays (Howard Hinnant) — calcule le nombre de jours depuis l'epoch
    // pour le 1er du mois (y, mo).
    val yAdj = if (mo <= 2) y - 1 else y
    val era = (if (yAdj >= 0) yAdj else yAdj - 399) / 400
    val yoe = (yAdj - era * 400).toLong()
    val doy = (153L * (if (mo > 2) mo - 3 else mo + 9) + 2) / 5
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    return era * 146097L + doe - 719468L
}

/** Convertit un ISO `"YYYY-MM-DDTHH:mm"` en minutes depuis l'epoch (UTC). */
fun isoToEpochMinutes(iso: String): Long {
    // Digits are read at fixed positions. A string shorter than 10 characters throws
    // StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
    val y = iso.substring(0, 4).toInt()
    val mo = iso.substring(5, 7).toInt()
    val d = iso.substring(8, 10).toInt()
    // Hours and minutes are read only when the string is long enough, so a bare "YYYY-MM-DD"
    // resolves to midnight.
    val hh = if (iso.length >= 13) iso.substring(11, 13).toInt() else 0
    val mm = if (iso.length >= 16) iso.substring(14, 16).toInt() else 0
    // Algorithme de Hinnant inverse : convertir y/m/d vers jours depuis epoch
    val yAdj = if (mo <= 2) y - 1 else y
    val era = (if (yAdj >= 0) yAdj else yAdj - 399) / 400
    val yoe = (yAdj - era * 400).toLong()
    // Unlike computeDaysOfFirstOfMonth, this adds d − 1 to reach the exact day within the month.
    val doy = (153 * (if (mo > 2) mo - 3 else mo + 9) + 2) / 5 + d - 1
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    val days = era * 146097L + doe - 719468L
    // For example, one day after the epoch at 01:30 gives 1440 + 60 + 30 = 1530 minutes.
    return days * 24L * 60L + hh * 60L + mm
}

fun frequencyToIntervalMs(frequency: BackupFrequency): Long = when (frequency) {
    BackupFrequency.Daily -> 24L * 60 * 60 * 1000
    BackupFrequency.Weekly -> 7L * 24 * 60 * 60 * 1000
    // TwiceMonthly and Monthly are fixed spans of 15 and 30 days, not calendar months.
    BackupFrequency.TwiceMonthly -> 15L * 24 * 60 * 60 * 1000
    BackupFrequency.Monthly -> 30L * 24 * 60 * 60 * 1000
}

/** Vérifie l'écart vs cible à partir d'un timestamp réel. */
fun computeRealGap(
    cloudAvailable: Boolean,
    lastSyncAt: Long?,
    now: Long,
): BackupGap {
    if (!cloudAvailable) return BackupGap(BackupGapLevel.Ok, "Mode local uniquement")
    val last = lastSyncAt
    if (last == null) return BackupGap(BackupGapLevel.Info, "Première sync à lancer")
    // The thresholds are strict, so exactly 24 h is still "À jour". A lastSyncAt later than now
    // gives negative hours and also lands on Ok.
    val hours = (now - last) / 3_600_000.0
    return when {
        hours > 48 -> BackupGap(BackupGapLevel.Warning, "Pas de sync depuis ${hours.toInt()} h")
        hours > 24 -> BackupGap(BackupGapLevel.Info, "Prévoir une sync de fin de journée")
        else -> BackupGap(BackupGapLevel.Ok, "À jour")
    }
}

// ─── Format ──────────────────────────────────────────────────────────────

private val MONTHS_FR_SHORT = listOf("jan", "fév", "mar", "avr", "mai", "juin",
    "juil", "août", "sep", "oct", "nov", "déc")

fun fmtDate(iso: String): String {
    val y = iso.substring(0, 4)
    // m is zero-based, and any month outside 1..12 is shown as "?". The day loses leading zeros,
    // so "05" becomes "5".
    val m = iso.substring(5, 7).toInt() - 1
    val d = iso.substring(8, 10).trimStart('0').ifEmpty { "0" }
    return "$d ${MONTHS_FR_SHORT.getOrElse(m) { "?" }} $y"
}

/** Renvoie un label de jour : "Aujourd'hui" / "Hier" / "Avant-hier" / date formatée. */
fun fmtDayLabel(iso: String, today: String): String {
    val d1 = isoToEpochMinutes("$today" + "T00:00")
    val d2 = isoToEpochMinutes(iso + "T00:00")
    // Both values are at midnight, so the difference is whole days. An iso later than today gives
    // a negative diff and falls through to the full date.
    val diff = (d1 - d2) / 1440L
    return when (diff) {
        0L -> "Aujourd'hui"
        1L -> "Hier"
        2L -> "Avant-hier"
        else -> fmtDate(iso)
    }
}

fun fmtDayLabel(iso: String): String {
    val (y, mo, d) = civilFromDays((nowMillis() / 86_400_000L).toInt())
    // This pads today's UTC date into the "YYYY-MM-DD" form that the two-argument overload and
    // isoToEpochMinutes expect.
    val today = "${y.toString().padStart(4, '0')}-${mo.toString().padStart(2, '0')}-${d.toString().padStart(2, '0')}"
    return fmtDayLabel(iso, today)
}

/** Prochaine sauvegarde planifiée (label) — utile quand le cloud est dispo. */
fun nextScheduledLabel(
    cloudAvailable: Boolean,
    cloudEnabled: Boolean,
    autoEnabled: Boolean,
    frequency: BackupFrequency,
    lastSyncAt: Long?,
    now: Long,
): String {
    if (!cloudAvailable) return "Relie d'abord Supabase"
    if (!cloudEnabled) return "Synchro coupée"
    if (!autoEnabled) return "Manuelle uniquement"
    val intervalMs = frequencyToIntervalMs(frequency)
    // With no previous sync, the count starts from now, so the label shows one full interval
    // ahead.
    val base = lastSyncAt ?: now
    val nextAt = base + intervalMs
    val delta = nextAt - now
    if (delta <= 0) return "Maintenant"
    val mins = delta / 60_000
    val hours = mins / 60
    val days = hours / 24
    // Every unit truncates: 47 h 59 min is 1 day, giving "Dans 1 jour", and 119 min is 1 h, giving
    // "Dans 1 h".
    return when {
        days >= 2 -> "Dans $days jours"
        days == 1L -> "Dans 1 jour"
        hours >= 2 -> "Dans $hours h"
        hours == 1L -> "Dans 1 h"
        else -> "Dans $mins min"
    }
}

// ─── Convertir un epoch ms en "YYYY-MM-DDTHH:mm:ss" ──────────────────────

fun epochToIsoMinutes(epochMs: Long): String {
    val totalSec = epochMs / 1000L
    val days = (totalSec / 86_400L).toInt()
    var sec = (totalSec % 86_400L).toInt()
    if (sec < 0) sec += 86_400
    val hh = sec / 3600
    val mm = (sec % 3600) / 60
    val ss = sec % 60
    val (y, mo, d) = civilFromDays(days)
    fun p(v: Int) = v.toString().padStart(2, '0')
    // The output includes seconds. isoToEpochMinutes can read it back and ignores everything after
    // the minutes.
    return "${y.toString().padStart(4, '0')}-${p(mo)}-${p(d)}T${p(hh)}:${p(mm)}:${p(ss)}"
}
