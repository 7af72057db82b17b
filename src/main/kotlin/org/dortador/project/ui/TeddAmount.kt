package org.dortador.project.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Un montant en chiffres tabulaires groupés par milliers, suivi de sa devise. [signed] ajoute le
 * signe « + » aux montants positifs ; [cents] vaut [minorAmount].
 */
@Composable
fun TeddAmount(
    minorAmount: Long = 0L,
    modifier: Modifier = Modifier,
    currency: String? = null,
    signed: Boolean = false,
    size: TeddAmountSize = TeddAmountSize.Md,
    color: Color = TeddTokens.ink,
    cents: Long? = null,
) {
    val style = when (size) {
        TeddAmountSize.Sm -> TeddType.monoSm
        TeddAmountSize.Md -> TeddType.amount
        TeddAmountSize.Lg -> TeddType.amountLg
    }
    Text(formatAmount(cents ?: minorAmount, currency, signed), modifier, color = color, style = style, maxLines = 1)
}

/** -1234567 with "FCFA" gives "−1 234 567 FCFA"; [signed] puts "+" before positive amounts. */
internal fun formatAmount(amount: Long, currency: String?, signed: Boolean): String {
    val sign = when {
        amount < 0 -> "−"
        signed && amount > 0 -> "+"
        else -> ""
    }
    val digits = formatThousands(if (amount == Long.MIN_VALUE) Long.MAX_VALUE else kotlin.math.abs(amount))
    return sign + digits + (currency?.let { "\u00A0$it" } ?: "")
}
