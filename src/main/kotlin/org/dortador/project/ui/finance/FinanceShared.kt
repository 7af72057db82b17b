package org.dortador.project.ui.finance

import androidx.compose.ui.graphics.Color
import com.valriza.db.Finance_transaction
import org.dortador.project.ui.pomodoro.isoAddDays

/** Date du jour, formatée YYYY-MM-DD. */
val TODAY_ISO: String get() = org.dortador.project.db.TODAY_ISO
/** Premier/dernier jour du mois courant (bornes lexicographiques suffisantes
 *  pour le filtrage client-side par chaîne ISO). */
val MONTH_START: String get() = TODAY_ISO.substring(0, 8) + "01"
/**
 * Day 31 serves every month, because as a string bound it still sorts after the month's real last
 * day.
 */
val MONTH_END: String get() = TODAY_ISO.substring(0, 8) + "31"

/**
 * Bornes [min, max] (YYYY-MM-DD) d'une période par rapport à `today`, ou null
 * pour "Tout" (pas de borne). [today] est une date ISO YYYY-MM-DD. Comparaison
 * lexicographique valide sur ce format uniforme.
 */
fun periodBounds(period: TxPeriod, today: String): Pair<String, String>? {
    if (period == TxPeriod.All) return null
    if (period == TxPeriod.Today) return today to today
    // Offset -6 gives seven days including today, and -29 below gives thirty.
    if (period == TxPeriod.Last7) return isoAddDays(today, -6) to today
    if (period == TxPeriod.Last30) return isoAddDays(today, -29) to today
    // An unparsable year or month returns null, the same as no bound.
    val y = today.substring(0, 4).toIntOrNull() ?: return null
    val m = today.substring(5, 7).toIntOrNull() ?: return null
    return when (period) {
        TxPeriod.ThisMonth -> "$y-${m.toString().padStart(2, '0')}-01" to "$y-${m.toString().padStart(2, '0')}-31"
        // Mois précédent (avec retombée sur décembre quand on est en janvier).
        else -> {
            // In January the previous month is 12, in year y - 1.
            val pm = if (m == 1) 12 else m - 1
            val py = if (m == 1) y - 1 else y
            "$py-${pm.toString().padStart(2, '0')}-01" to "$py-${pm.toString().padStart(2, '0')}-31"
        }
    }
}

/** Couleur opaque depuis une chaîne hexadécimale ("#2E6AFF"). */
fun parseFinHex(hex: String): Color = Color(0xFF000000L or hex.trimStart('#').toLong(16))

/** Montant signé d'une transaction du point de vue de [accountId]. */
fun txSignedAmountFor(tx: Finance_transaction, accountId: String?): Long = when (tx.type) {
    "expense", "repayment_paid", "loan_given" -> -tx.amount
    "income", "repayment_received", "loan_received" -> tx.amount
    "transfer" -> if (tx.account_id == accountId) -tx.amount else tx.amount
    else -> tx.amount
}

fun dayLabel(iso: String): String = dayLabelFromIso(iso, TODAY_ISO)

fun dateLabel(iso: String): String {
    if (iso.length < 10) return iso
    // Leading zeros are dropped, so "05" shows as "5" and "00" becomes "0".
    val d = iso.substring(8, 10).trimStart('0').ifEmpty { "0" }
    val m = iso.substring(5, 7).toIntOrNull() ?: return iso
    // An out-of-range month shows "?", and the year shows only its third and fourth digits.
    return "$d ${listOf("jan", "fév", "mar", "avr", "mai", "juin", "juil", "aoû", "sep", "oct", "nov", "déc").getOrNull(m - 1) ?: "?"} ${iso.substring(2, 4)}"
}

fun loanTxMeta(type: String): String? = when (type) {
    "loan_given" -> "Prêt accordé"
    "loan_received" -> "Prêt reçu"
    "repayment_received" -> "Remboursement reçu"
    "repayment_paid" -> "Remboursement versé"
    else -> null
}
