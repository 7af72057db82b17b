package org.dortador.project.ui.finance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.valriza.db.Finance_account
import org.dortador.project.ui.PaneRailItem
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddPaneRail
import org.dortador.project.ui.TeddTokens

// The sidebar's account rail, which maps accounts to selectable rail items, and
// two small helpers: a balance-visibility eye icon and a no-op selection handler.

@Composable
internal fun AccountsRail(
    accounts: List<Finance_account>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    expand: () -> Unit,
) {
    TeddPaneRail(expand, accounts.map { a ->
        val selected = a.id == selectedId
        // Keyed on the handler and the account, so each item keeps the same click lambda across
        // recompositions and gets a new one when either changes.
        val onClick = remember(onSelect, a) { { onSelect(a.id) } }
        PaneRailItem(a.id, a.name, a.icon, selected, onClick = onClick)
    }, "les comptes")
}

@Composable
internal fun HideBalanceIcon(hideBalance: Boolean) {
    TeddIcon(if (hideBalance) "eye-off" else "eye", size = 16.dp, tint = TeddTokens.inkMuted)
}

private fun onSelectNoOp(id: String) {}
