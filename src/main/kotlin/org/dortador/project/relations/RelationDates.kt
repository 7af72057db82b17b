package org.dortador.project.relations

import org.dortador.project.ui.TeddDates

object RelationDates {
  /** Rythmes de contact en jours (0 = sans rythme). */
  val RHYTHMS = listOf(7, 14, 30, 90, 180, 365, 0)

  private val MONTHS = listOf(
      "janv.", "févr.", "mars", "avr.", "mai", "juin",
      "juil.", "août", "sept.", "oct.", "nov.", "déc.",
  )

  /**
   * Date anniversaire saisie par l'utilisateur (jour/mois[/année]) → `MM-DD`
   * sans année ou `YYYY-MM-DD` avec ; `""` si la saisie est vide, null si
   * elle est invalide.
   */
  fun parseBirthday(input: String): String? {
    val s = input.trim()
    if (s.isEmpty()) return ""
    // Any part that isn't a number rejects the whole input; separators are /, -, . and space.
    val parts = s.split('/', '-', '.', ' ').filter { it.isNotEmpty() }.map { it.toIntOrNull() ?: return null }
    if (parts.size !in 2..3) return null
    val (day, month) = parts
    // 2024 is a leap year, so 29/02 passes the day check.
    if (month !in 1..12 || day !in 1..TeddDates.daysInMonth(2024, month)) return null
    // Example: "5/3/1990" gives "03-05", then "1990-03-05".
    val md = "${month.toString().padStart(2, '0')}-${day.toString().padStart(2, '0')}"
    if (parts.size == 2) return md
    val year = parts[2]
    if (year !in 1900..2100) return null
    if (day > TeddDates.daysInMonth(year, month)) return null
    return "$year-$md"
  }

  /** Format sauvegardé → saisie modifiable. */
  fun formatBirthdayInput(stored: String): String {
    // The last five characters are MM-DD in both stored forms.
    val md = stored.takeLast(5)
    if (md.length != 5) return ""
    val base = "${md.substring(3, 5)}/${md.substring(0, 2)}"
    return if (stored.length == 10) "$base/${stored.substring(0, 4)}" else base
  }

  /** Format affiché (sans année). */
  fun formatBirthday(stored: String): String? {
    val md = stored.takeLast(5)
    val month = md.take(2).toIntOrNull() ?: return null
    val day = md.takeLast(2).toIntOrNull() ?: return null
    return "$day ${MONTHS[month - 1]}"
  }

  /** Jours entre aujourd'hui et la prochaine occurrence de l'anniversaire. */
  fun daysToBirthday(stored: String, today: String): Int? {
    val md = stored.takeLast(5)
    val month = md.take(2).toIntOrNull() ?: return null
    val day = md.takeLast(2).toIntOrNull() ?: return null
    val todayDays = TeddDates.daysFromIso(today) ?: return null
    val year = today.take(4).toInt()
    var next = daysToBirthdayAt(month, day, year)
    // A birthday already past this year moves to next year; today gives 0.
    if (next < todayDays) next = daysToBirthdayAt(month, day, year + 1)
    return next - todayDays
  }

  /** Âge que la personne aura à sa prochaine date d'anniversaire. */
  fun turning(stored: String, today: String): Int? {
    if (stored.length != 10) return null
    val year = stored.take(4).toIntOrNull() ?: return null
    val days = daysToBirthday(stored, today) ?: return null
    val todayDays = TeddDates.daysFromIso(today) ?: return null
    // Year of the next occurrence minus the birth year.
    val nextYear = TeddDates.isoFromDays(todayDays + days).take(4).toInt()
    return nextYear - year
  }

  /** "il y a 3 j" / "il y a 2 sem." / "il y a 4 mois". */
  fun ago(days: Int): String = when {
    days <= 0 -> "aujourd'hui"
    days == 1 -> "hier"
    days < 14 -> "il y a $days j"
    // Example: 59 days gives 8 sem., 60 gives 2 mois.
    days < 60 -> "il y a ${days / 7} sem."
    days < 730 -> "il y a ${days / 30} mois"
    else -> "il y a ${days / 365} ans"
  }

  fun rhythmLabel(days: Int): String = when (days) {
    0 -> "sans rythme"
    7 -> "chaque semaine"
    14 -> "toutes les deux semaines"
    30 -> "chaque mois"
    90 -> "chaque trimestre"
    180 -> "deux fois par an"
    365 -> "une fois par an"
    else -> "tous les $days jours"
  }

  private fun daysToBirthdayAt(month: Int, day: Int, year: Int): Int {
    // 29 February falls on the 28th in non-leap years.
    val d = minOf(day, TeddDates.daysInMonth(year, month))
    return TeddDates.daysFromCivil(year, month, d)
  }
}
