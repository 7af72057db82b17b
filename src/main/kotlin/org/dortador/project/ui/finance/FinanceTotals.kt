/*
 * Builds a summary card of account balances per currency. totalsByCurrency drops deleted accounts,
 * groups the rest by currency, sums each group and orders the pairs by raw sum, largest first.
 * FinanceTotalCard shows the first pair as the headline, the number of active accounts, and a
 * smaller row for each other currency. It masks every amount when hideBalance is set.
 */
package org.dortador.project.ui.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Finance_account
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * Vision globale des comptes, GROUPEE PAR DEVISE.
 *
 * On ne somme JAMAIS des montants de devises differentes dans un meme chiffre
 * (on ne peut pas ajouter des euros et des roupies) : on fait une ligne de
 * total par devise. Seuls les comptes actifs (non supprimes) entrent dans le
 * total.
 */
internal fun totalsByCurrency(accounts: List<Finance_account>): List<Pair<String, Long>> =
    accounts.filter { it.is_deleted == 0L }
        .groupBy { it.currency }
        .map { (currency, list) -> currency to list.sumOf { it.balance } }
        .sortedByDescending { it.second }

/**
 * compact only changes the card padding and the headline font size and line height.
 */
@Composable
fun FinanceTotalCard(
    accounts: List<Finance_account>,
    hideBalance: Boolean,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val totals = totalsByCurrency(accounts)
    // With no active accounts, totals is empty and the whole card is skipped rather than drawn
    // without a figure.
    if (totals.isEmpty()) return
    // For example, totals [(EUR, 5000), (INR, 1200)] puts EUR 5000 in the headline and leaves INR
    // 1200 for the secondary rows.
    val (mainCurrency, mainTotal) = totals.first()
    val others = totals.drop(1)
    // Uses the same is_deleted == 0 test as totalsByCurrency, so the count matches the accounts
    // behind the totals.
    val activeCount = accounts.count { it.is_deleted == 0L }

    TeddCard(
        modifier = modifier.fillMaxWidth(),
        padding = PaddingValues(if (compact) 14.dp else 18.dp),
    ) {
        Text("TOUT MON ARGENT", style = TeddType.overline, color = TeddTokens.inkMuted)
        // When hidden, the currency code stays visible so the masked headline still says which
        // currency it is.
        Text(
            if (hideBalance) "•••• $mainCurrency" else fmtMoney(mainTotal, mainCurrency, false),
            style = TeddType.numeral.copy(
                fontSize = if (compact) 26.sp else 32.sp,
                lineHeight = if (compact) 30.sp else 38.sp,
            ),
            color = TeddTokens.ink,
            modifier = Modifier.padding(top = 6.dp),
        )
        // Adds the plural "s" only above one: 1 gives "1 compte", 2 gives "2 comptes".
        Text(
            "$activeCount compte${if (activeCount > 1) "s" else ""}",
            fontSize = 12.sp,
            color = TeddTokens.inkMuted,
            modifier = Modifier.padding(top = 2.dp),
        )
        if (others.isNotEmpty()) {
            Column(
                modifier = Modifier.padding(top = 10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                others.forEach { (currency, total) ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) lets the currency code take the free width, which pushes the
                        // amount to the row's right edge.
                        Text(currency, fontSize = 12.sp, color = TeddTokens.inkMuted, modifier = Modifier.weight(1f))
                        Text(
                            if (hideBalance) "••••" else fmtMoney(total, currency, false),
                            style = TeddType.mono, color = TeddTokens.inkMuted,
                        )
                    }
                }
            }
        }
    }
}
