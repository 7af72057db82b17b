package org.dortador.project.ui.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valriza.db.Finance_account
import com.valriza.db.Finance_category
import com.valriza.db.Finance_transaction
import org.dortador.project.ui.TeddAmount
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * Contenu de la sidebar finance : card totaux + liste des comptes +
 * dépenses du mois par catégorie + total en FCFA avec toggle du solde.
 */
@Composable
private fun FinanceSidebarContent(
    accounts: List<Finance_account>,
    hideBalance: Boolean,
    onCreateAccount: () -> Unit,
    selectedId: String?,
    defaultAccountId: String?,
    onSelect: (String) -> Unit,
    onToggleDefault: (String) -> Unit,
    monthTxns: List<Finance_transaction>,
    categories: List<Finance_category>,
    onToggleHide: () -> Unit,
) {
    Row(Modifier.fillMaxSize()) {
        Column(
            Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s4),
        ) {
            // The card gets the same hideBalance flag, so both totals hide together.
            FinanceTotalCard(accounts, hideBalance = hideBalance)

            // Header COMPTES + création inline
            Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight pushes the create button to the end of the header row.
                    Text(
                        "COMPTES",
                        color = TeddTokens.inkMuted,
                        style = TeddType.overline,
                        modifier = Modifier.weight(1f).padding(start = TeddSpace.s1),
                    )
                    TeddIconButton(
                        onClick = onCreateAccount,
                        size = 28.dp,
                    ) {
                        Icon(Icons.Filled.Add, contentDescription = null)
                    }
                }
                // Active and default state are matched by id, so a null selectedId or
                // defaultAccountId marks no row.
                accounts.forEach { a ->
                    AccountRow(
                        account = a, active = a.id == selectedId, onClick = { onSelect(a.id) },
                        isDefault = a.id == defaultAccountId, onToggleDefault = { onToggleDefault(a.id) },
                    )
                }
            }

            // Catégories
            Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                Text(
                    "DÉPENSES DU MOIS, PAR CATÉGORIE",
                    color = TeddTokens.inkMuted,
                    style = TeddType.overline,
                    modifier = Modifier.padding(start = TeddSpace.s1),
                )
                CategoryBreakdown(monthTxns, categories)
            }

            // This weighted spacer takes the leftover height, so the total row sits at the bottom
            // of the column.
            Spacer(Modifier.weight(1f))

            // Total FCFA + toggle cacher / afficher solde
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "Total en FCFA",
                        color = TeddTokens.inkMuted,
                        style = TeddType.caption,
                    )
                    // Only accounts in XOF that are not flagged deleted count, and other
                    // currencies are left out rather than converted. With no such account the
                    // total is 0.
                    val totalXof = accounts.filter { it.currency == "XOF" && it.is_deleted == 0L }.sumOf { it.balance }
                    if (hideBalance) {
                        // When hidden, the amount is replaced by a fixed mask in the amount style,
                        // so the row keeps its look and no digit is shown.
                        Text("• • • • •", color = TeddTokens.ink, style = TeddType.amount)
                    } else {
                        TeddAmount(totalXof)
                    }
                }
                // The button's active state follows hideBalance, and the icon shows VisibilityOff
                // while the balance is masked.
                TeddIconButton(
                    onClick = onToggleHide,
                    active = hideBalance,
                ) {
                    Icon(
                        if (hideBalance) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = null,
                    )
                }
            }
        }
    }
}
