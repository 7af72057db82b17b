package org.dortador.project.db

import java.time.LocalDate
import java.util.UUID
import org.dortador.project.ui.TeddDates

/** Horloge de l'application : millisecondes depuis l'epoch. */
fun nowMillis(): Long = System.currentTimeMillis()

/** UUID aléatoire (v4), en minuscules. */
fun randomUuid(): String = UUID.randomUUID().toString()

/**
 * Nouvel identifiant local. Sans préfixe c'est un UUID ; avec un préfixe ("t", "ms"…) il
 * devient "t_<uuid>", ce qui garde le type lisible dans la base.
 */
fun newId(prefix: String? = null): String =
    if (prefix.isNullOrEmpty()) randomUuid() else "${prefix}_${randomUuid()}"

/** Jour courant (fuseau local) au format ISO "YYYY-MM-DD". */
val TODAY_ISO: String get() = LocalDate.now().toString()

/** Nom de l'appareil, tel que la session le présente au serveur. */
fun getDeviceLabel(): String = "Ordinateur (${System.getProperty("os.name")})"

/** (année, mois 1..12, jour 1..31) du jour [days] compté depuis le 1970-01-01. */
fun civilFromDays(days: Int): Triple<Int, Int, Int> {
    val iso = TeddDates.isoFromDays(days)
    return Triple(iso.substring(0, iso.length - 6).toInt(), iso.substring(iso.length - 5, iso.length - 3).toInt(), iso.takeLast(2).toInt())
}

/** Genre du parent polymorphe (colonne parent_kind de task et note). */
enum class ParentKind(val raw: String) {
    Milestone("milestone"),
    Project("project"),
    Standalone("standalone"),
    Notebook("notebook"),
    MindMapNode("mind_map_node");

    companion object {
        fun fromRaw(raw: String?): ParentKind? = entries.firstOrNull { it.raw == raw }
    }
}

data class Quintuple<A, B, C, D, E>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E)

/** Calcul des échéances récurrentes des listes de dépenses. */
object DateMath {
    /**
     * Première échéance strictement après [today] en partant de [from] et en avançant d'un
     * pas de [recurrence] ("daily", "weekly", "biweekly", "monthly", "quarterly", "yearly" ;
     * toute autre valeur avance d'un mois). Une date [from] illisible part de [today].
     */
    fun nextAfter(from: String?, today: String, recurrence: String?): String {
        var d = from?.takeIf(TeddDates::isValidIso) ?: today
        var guard = 0
        do {
            d = step(d, recurrence)
            guard++
        } while (d <= today && guard < 5000)
        return d
    }

    private fun step(iso: String, recurrence: String?): String = when (recurrence) {
        "daily" -> TeddDates.addDays(iso, 1)
        "weekly" -> TeddDates.addDays(iso, 7)
        "biweekly" -> TeddDates.addDays(iso, 14)
        "monthly" -> addMonths(iso, 1)
        "quarterly" -> addMonths(iso, 3)
        "yearly" -> addMonths(iso, 12)
        else -> addMonths(iso, 1)
    }

    private fun addMonths(iso: String, n: Int): String {
        val y = iso.substring(0, 4).toInt()
        val m = iso.substring(5, 7).toInt()
        val day = iso.substring(8, 10).toInt()
        val total = y * 12 + (m - 1) + n
        val ny = total / 12
        val nm = total % 12 + 1
        val nd = day.coerceAtMost(TeddDates.daysInMonth(ny, nm))
        return "${ny.toString().padStart(4, '0')}-${nm.toString().padStart(2, '0')}-${nd.toString().padStart(2, '0')}"
    }
}

/** Libellés des intervalles de révision Leitner. */
object Leitner {
    fun label(days: Int): String = when {
        days <= 0 -> "aujourd'hui"
        days == 1 -> "demain"
        days < 7 -> "dans $days jours"
        days % 7 == 0 && days < 30 -> if (days == 7) "dans 1 semaine" else "dans ${days / 7} semaines"
        days < 60 -> "dans $days jours"
        else -> "dans ${days / 30} mois"
    }
}
