package org.dortador.project.ui.finance

import com.valriza.db.Finance_transaction

/** Currency-aware, space-grouped amount: "−146 850 F" / "$ 1 200". When [hidden] (privacy mode) the
 * magnitude is replaced by "•••" but the currency symbol (taken from [currency]) stays,
 * so the reader still knows which currency this amount is in. */
fun fmtMoneyMasked(n: Long?, currency: String = "XOF", hidden: Boolean, compact: Boolean = false): String {
    // Privacy mode never formats the magnitude, so compact has no effect there.
    if (!hidden) return fmtMoney(n, currency, compact)
    val sym = when (currency) { "USD" -> "$"; "EUR" -> "€"; else -> "F" }
    return if (currency == "USD") "$ •••" else "••• $sym"
}

fun fmtMoney(n: Long?, currency: String = "XOF", compact: Boolean = false): String {
    if (n == null) return "—"
    val neg = n < 0
    val v = if (neg) -n else n
    // 1 250 000 gives "1,2 M" (truncated, not rounded); from 10 M no decimal is shown.
    val core = if (compact && v >= 1_000_000L) {
        val m = v / 1_000_000.0
        "${if (m >= 10) m.toLong().toString() else (m * 10).toLong() / 10.0} M".replace(".", ",")
    } else if (compact && v >= 10_000L) "${v / 1_000L} k"
    else v.toString().reversed().chunked(3).joinToString(" ").reversed()
    val sym = when (currency) { "USD" -> "$"; "EUR" -> "€"; else -> "F" }
    // USD puts the symbol first; every other currency, XOF included, ends with "F" or "€".
    return if (currency == "USD") (if (neg) "−" else "") + "$" + " " + core
           else (if (neg) "−" else "") + core + " " + sym
}

/** Signed amount of a transaction: income positive, expense negative, anything else unchanged. */
fun txSignedAmount(tx: Finance_transaction): Long = when (tx.type) {
    "income" -> tx.amount; "expense" -> -tx.amount; else -> tx.amount
}

/** "2024-09-06" → "06/09/2024" (cross-platform safe). */
fun fmtDateShort(iso: String): String {
    // Strings shorter than "yyyy-MM-dd" are returned unchanged.
    if (iso.length < 10) return iso
    return "${iso.substring(8, 10)}/${iso.substring(5, 7)}/${iso.substring(0, 4)}"
}

/** Day bucket label for "Journal des flux": AUJOURD'HUI / HIER / IL Y A N JOURS / DD/MM/YYYY. */
fun dayLabelFromIso(iso: String, todayIso: String): String {
    // An unparsable date is shown as it is.
    val d = isoToDayNumber(iso) ?: return iso
    val t = isoToDayNumber(todayIso) ?: return iso
    val diff = t - d
    return when {
        // Dates after today also count as today.
        diff <= 0L -> "AUJOURD'HUI"
        diff == 1L -> "HIER"
        diff in 2..6L -> "IL Y A $diff JOURS"
        else -> fmtDateShort(iso).uppercase()
    }
}

/** yyyy-MM-dd → days since 1970-01-01 (proleptic Gregorian); cross-platform ordinal difference. */
fun isoToDayNumber(iso: String): Long? {
    if (iso.length < 10) return null
    val y = iso.substring(0, 4).toIntOrNull() ?: return null
    val m = iso.substring(5, 7).toIntOrNull() ?: return null
    val d = iso.substring(8, 10).toIntOrNull() ?: return null
    // Years start in March, so February's leap day falls at the end.
    val a = if (m <= 2) y - 1 else y
    val era = (if (a >= 0) a else a - 399) / 400
    val yoe = (a - era * 400).toLong()
    val doy = (153 * (if (m > 2) m - 3 else m + 9) + 2) / 5 + d - 1
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    // 1970-01-01 gives era 4, yoe 369, doy 306 and doe 135080; 584388 + 135080 − 719468 = 0.
    return era * 146097L + doe - 719468
}
