package org.dortador.project.ui

import org.dortador.project.db.TODAY_ISO

/**
 * Dates civiles au format ISO "YYYY-MM-DD" et jours comptés depuis le 1970-01-01 (calendrier
 * grégorien proleptique, algorithmes de Howard Hinnant). Libellés en français.
 */
object TeddDates {
    private val MONTHS = listOf(
        "janvier", "février", "mars", "avril", "mai", "juin",
        "juillet", "août", "septembre", "octobre", "novembre", "décembre",
    )
    private val MONTHS_SHORT = listOf(
        "janv.", "févr.", "mars", "avr.", "mai", "juin",
        "juil.", "août", "sept.", "oct.", "nov.", "déc.",
    )
    private val WEEKDAYS_SHORT = listOf("lun.", "mar.", "mer.", "jeu.", "ven.", "sam.", "dim.")

    /** Initiales des jours, lundi en premier. */
    val weekdayInitials: List<String> = listOf("L", "M", "M", "J", "V", "S", "D")

    /** Aujourd'hui, au format ISO. */
    val todayIso: String get() = TODAY_ISO

    fun isLeap(y: Int): Boolean = (y % 4 == 0 && y % 100 != 0) || y % 400 == 0

    fun daysInMonth(year: Int, month: Int): Int = when (month) {
        2 -> if (isLeap(year)) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }

    /** Vrai pour une date "YYYY-MM-DD" qui existe au calendrier. */
    fun isValidIso(iso: String?): Boolean = parse(iso) != null

    private fun parse(iso: String?): Triple<Int, Int, Int>? {
        if (iso == null || iso.length != 10 || iso[4] != '-' || iso[7] != '-') return null
        val y = iso.substring(0, 4).toIntOrNull() ?: return null
        val m = iso.substring(5, 7).toIntOrNull() ?: return null
        val d = iso.substring(8, 10).toIntOrNull() ?: return null
        if (m !in 1..12 || d !in 1..daysInMonth(y, m)) return null
        return Triple(y, m, d)
    }

    /** Jours depuis le 1970-01-01 du jour (y, m, d). */
    fun daysFromCivil(year: Int, month: Int, day: Int): Int {
        val y = if (month <= 2) year - 1 else year
        val era = (if (y >= 0) y else y - 399) / 400
        val yoe = y - era * 400
        val doy = (153 * (if (month > 2) month - 3 else month + 9) + 2) / 5 + day - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        return era * 146097 + doe - 719468
    }

    fun daysFromIso(iso: String?): Int? = parse(iso)?.let { (y, m, d) -> daysFromCivil(y, m, d) }

    fun isoFromDays(days: Int): String {
        val z = days + 719468
        val era = (if (z >= 0) z else z - 146096) / 146097
        val doe = z - era * 146097
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val d = doy - (153 * mp + 2) / 5 + 1
        val m = if (mp < 10) mp + 3 else mp - 9
        val y = yoe + era * 400 + if (m <= 2) 1 else 0
        return "${y.toString().padStart(4, '0')}-${m.toString().padStart(2, '0')}-${d.toString().padStart(2, '0')}"
    }

    /** [iso] décalé de [n] jours ; une date illisible est rendue telle quelle. */
    fun addDays(iso: String, n: Int): String = daysFromIso(iso)?.let { isoFromDays(it + n) } ?: iso

    /** 0 = lundi … 6 = dimanche (le 1970-01-01 était un jeudi). */
    fun weekdayMondayZero(days: Int): Int = Math.floorMod(days + 3, 7)

    fun endOfMonth(iso: String): String {
        val (y, m, _) = parse(iso) ?: return iso
        return iso.substring(0, 8) + daysInMonth(y, m).toString().padStart(2, '0')
    }

    fun endOfYear(iso: String): String = if (isValidIso(iso)) iso.substring(0, 4) + "-12-31" else iso

    /** "mai 2026". */
    fun monthTitle(year: Int, month: Int): String = "${MONTHS[month - 1]} $year"

    /**
     * Grille de 6 semaines (42 cases, lundi en premier) du mois ; les cases hors du mois valent
     * null.
     */
    fun monthGrid(year: Int, month: Int): List<String?> {
        val first = daysFromCivil(year, month, 1)
        val lead = weekdayMondayZero(first)
        val count = daysInMonth(year, month)
        return List(42) { i -> (i - lead).takeIf { it in 0 until count }?.let { isoFromDays(first + it) } }
    }

    /**
     * "21 mai", "21 mai 2026" si [withYear], ou si [missing] et que l'année n'est pas l'année en
     * cours ; [dayOnly] à false ajoute le jour de la semaine ("jeu. 21 mai"). Null si [iso]
     * n'est pas une date.
     */
    fun formatShort(iso: String?, withYear: Boolean = false, missing: Boolean = false, dayOnly: Boolean = true): String? {
        val (y, m, d) = parse(iso) ?: return null
        val year = withYear || (missing && iso!!.take(4) != todayIso.take(4))
        val base = if (year) "$d ${MONTHS_SHORT[m - 1]} $y" else "$d ${MONTHS_SHORT[m - 1]}"
        return if (dayOnly) base else WEEKDAYS_SHORT[weekdayMondayZero(daysFromCivil(y, m, d))] + " " + base
    }

    /**
     * Position de [iso] par rapport à [today] : "Aujourd'hui", "Demain", "Hier", "Dans 3 jours",
     * "Il y a 2 semaines"… ; au-delà de deux mois, la date courte. Null si une date est illisible.
     */
    fun formatRelative(iso: String?, today: String = todayIso): String? {
        val d = daysFromIso(iso) ?: return null
        val t = daysFromIso(today) ?: return null
        val diff = d - t
        val n = kotlin.math.abs(diff)
        val span = when {
            n < 14 -> "$n jours"
            n < 60 -> "${n / 7} semaines"
            else -> return formatShort(iso, iso!!.take(4) != today.take(4))
        }
        return when (diff) {
            0 -> "Aujourd'hui"
            1 -> "Demain"
            -1 -> "Hier"
            else -> if (diff > 0) "Dans $span" else "Il y a $span"
        }
    }
}
