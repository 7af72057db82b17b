/*
 * Computes this month's figures for the selected account from the passed lists and lays them out
 * in one scrolling column. The column holds three stat cards, an optional reasoned-spending line,
 * a card with the category breakdown, and a category count beside a button that calls
 * onManageCategories. Every figure is recomputed on each recomposition and nothing is stored. The
 * totals, the rate and the breakdown all use the same filtered month list.
 */
package org.dortador.project.ui.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.valriza.db.Finance_category
import com.valriza.db.Finance_transaction
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/** Dashboard of the selected account for this month: inflow, outflow, net, share of reasoned spending and spending by category. */
@Composable
fun DashboardTab(
    txns: List<Finance_transaction>,
    categories: List<Finance_category>,
    selectedId: String?,
    currency: String,
    compact: Boolean,
    onManageCategories: () -> Unit,
) {
    // Drops deleted transactions and keeps only those dated within MONTH_START..MONTH_END, bounds
    // included.
    val month = txns.filter { it.is_deleted == 0L && it.date in MONTH_START..MONTH_END }
    // Each transaction's amount is signed for selectedId, and the inflow keeps only the positive
    // part. For example, signed amounts +500 and -200 give an inflow of 500, an outflow of 200 and
    // a net of 300.
    val inflow = month.sumOf { tx -> txSignedAmountFor(tx, selectedId).coerceAtLeast(0L) }
    val outflow = month.sumOf { tx -> (-txSignedAmountFor(tx, selectedId)).coerceAtLeast(0L) }
    // rationalRate receives the verdicts of the month's transactions, and a null result hides the
    // reasoned-spending line below.
    val rate = rationalRate(month.map { it.verdict })
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(if (compact) TeddSpace.s4 else TeddSpace.s6),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s4),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
            DashStat("Entrées du mois", money(inflow, currency), Modifier.weight(1f))
            DashStat("Sorties du mois", money(outflow, currency), Modifier.weight(1f))
            DashStat("Net", money(inflow - outflow, currency), Modifier.weight(1f))
        }
        if (rate != null) {
            Text("Dépenses réfléchies ce mois : $rate %", color = TeddTokens.inkMuted, style = TeddType.body)
        }
        TeddCard(Modifier.fillMaxWidth(), title = "Dépenses par catégorie") {
            // Only transactions of type "expense" reach the breakdown, so income never shows
            // there.
            CategoryBreakdown(month.filter { it.type == "expense" }, categories)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Counts the non-deleted categories of every type, not only expense ones.
            Text("${categories.count { it.is_deleted == 0L }} catégories", color = TeddTokens.inkMuted, style = TeddType.caption, modifier = Modifier.weight(1f))
            TeddButton("Gérer les catégories", onClick = onManageCategories, kind = TeddButtonKind.Secondary, icon = "category")
        }
    }
}

/**
 * Draws a small card with a caption over a value, and the caller's weight modifier makes the three
 * cards share the row equally.
 */
@Composable
private fun DashStat(label: String, value: String, modifier: Modifier) {
    TeddCard(modifier) {
        Text(label, color = TeddTokens.inkMuted, style = TeddType.caption)
        Text(value, color = TeddTokens.ink, style = TeddType.title2)
    }
}
