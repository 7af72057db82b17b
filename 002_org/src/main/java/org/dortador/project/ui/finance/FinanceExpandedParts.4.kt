package org.dortador.project.ui.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.valriza.db.Finance_account
import com.valriza.db.Finance_transaction
import org.dortador.project.ui.TeddAmount
import org.dortador.project.ui.TeddAmountSize
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.today.currentMonthName

// Hero card for one account: its balance, its totals for the current month and a short activity sparkline.
@Composable
fun FinanceHero(
    account: Finance_account?,
    txns: List<Finance_transaction>,
    onEditAccount: () -> Unit,
) {
    // Without an account, the hero falls back to this currency and the balance shows zero.
    val currency = account?.currency ?: "XOF"
    // Only non-deleted transactions dated within MONTH_START..MONTH_END count. The account filter
    // comes in the next two lines, so txns may hold other accounts' rows.
    val monthTxns = txns.filter { it.date in MONTH_START..MONTH_END && it.is_deleted == 0L }
    val monthIn = monthTxns.filter { it.type == "income" && it.account_id == account?.id }.sumOf { it.amount }
    val monthOut = monthTxns.filter { it.type == "expense" && it.account_id == account?.id }.sumOf { it.amount }
    val month = currentMonthName()

    Row(
        modifier = Modifier.fillMaxWidth().padding(
            start = TeddSpace.S8, top = TeddSpace.S8, end = TeddSpace.S8, bottom = TeddSpace.S5,
        ),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.S6),
        verticalAlignment = Alignment.Bottom,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.S1),
        ) {
            // listOfNotNull drops last4 when it is absent, so the separator only appears when both
            // parts exist.
            Text(
                text = listOfNotNull(account?.bank ?: "Mobile money", account?.last4?.let { "····$it" })
                    .joinToString(" · ").uppercase(),
                style = TeddType.monoSm, color = TeddTokens.inkMuted,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = account?.name ?: "Aucun compte",
                    style = TeddType.title1, color = TeddTokens.ink,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The edit button is shown only when an account exists.
                if (account != null) {
                    TeddIconButton(onClick = onEditAccount) {
                        Icon(Icons.Outlined.Edit, contentDescription = "Modifier le compte")
                    }
                }
            }
            Spacer(Modifier.height(TeddSpace.S1))
            TeddAmount(
                minorAmount = account?.balance ?: 0L,
                currency = currencyLabel(currency),
                size = TeddAmountSize.Lg,
            )
            if (account != null) {
                Spacer(Modifier.height(TeddSpace.S1))
                AccountThresholdBadges(account = account, includeBalance = true)
            }
        }
        FinStat(label = "Entrées · $month", value = monthIn, currency = currency, signed = true)
        // Expense amounts are summed as stored and negated here, so outflow shows with a minus
        // sign.
        FinStat(label = "Sorties · $month", value = -monthOut, currency = currency)
        // Net is income minus expense. For example, 50000 in and 20000 out shows +30000.
        FinStat(label = "Net · $month", value = monthIn - monthOut, currency = currency, signed = true)
        Column(
            verticalArrangement = Arrangement.spacedBy(TeddSpace.S1),
            horizontalAlignment = Alignment.End,
        ) {
            Text("14 derniers jours", style = TeddType.caption, color = TeddTokens.inkMuted)
            // The sparkline gets the full unfiltered list, not monthTxns, and may get a null
            // accountId.
            AccountSparkline(txns = txns, accountId = account?.id)
        }
    }
}
