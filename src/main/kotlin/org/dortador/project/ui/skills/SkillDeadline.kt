package org.dortador.project.ui.skills

import org.dortador.project.db.TODAY_ISO
import org.dortador.project.ui.TeddDates

object SkillDeadline {
    /** Jusqu'à [SOON_DAYS] jours (inclus) avant la date, l'échéance passe en tone Soon. */
    const val SOON_DAYS: Int = 14

    /**
     * Étiquette de l'échéance, dates ISO. Null si l'une des deux dates ne se lit pas.
     */
    fun label(deadline: String?, today: String = TODAY_ISO): DeadlineLabel? {
        val target = TeddDates.daysFromIso(deadline) ?: return null
        val now = TeddDates.daysFromIso(today) ?: return null
        val days = target - now
        val text = when {
            days > 0 -> "J-$days"
            days == 0 -> "aujourd'hui"
            else -> "dépassée de ${-days} j"
        }
        val tone = when {
            days < 0 -> DeadlineTone.Past
            // The bound is inclusive: 14 days left is Soon and 15 is Calm. Negative counts were
            // already taken as Past.
            days <= SOON_DAYS -> DeadlineTone.Soon
            else -> DeadlineTone.Calm
        }
        return DeadlineLabel(days, text, tone)
    }

    /** Vrai si l'échéance est proche ou dépassée (tone autre que Calm). */
    fun needsReminder(label: DeadlineLabel): Boolean = label.tone != DeadlineTone.Calm

    /**
     * Rappel : l'étiquette, les heures restantes et, avant la date, le rythme quotidien.
     * [hoursLeft] null donne l'étiquette seule.
     */
    fun reminder(label: DeadlineLabel, hoursLeft: Double?): String {
        if (hoursLeft == null) return label.text
        if (hoursLeft <= 0) return "${label.text} · cible atteinte"
        val remaining = "${formatHours(hoursLeft)} restantes"
        // On or past the date, days is zero or negative, so no daily pace is given. This also
        // keeps the division below from using zero.
        if (label.days <= 0) return "${label.text} · $remaining"
        // Example: 10 h left over 4 days gives "2,5 h par jour".
        val pace = formatHours(hoursLeft / label.days)
        return "${label.text} · $remaining, $pace par jour"
    }

    // Arrondi au supérieur au dixième d'heure près : 0,17 h s'affichent "0,2 h", jamais "0 h".
    fun formatHours(hours: Double): String {
        // Example: 1.25 h is 12.5 tenths, rounded up to 13 and shown as "1,3 h".
        val tenths = kotlin.math.ceil(hours * 10 - 1e-9).toLong()
        return if (tenths % 10 == 0L) "${tenths / 10} h" else "${tenths / 10},${tenths % 10} h"
    }
}
