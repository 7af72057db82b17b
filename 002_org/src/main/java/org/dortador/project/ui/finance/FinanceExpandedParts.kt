package org.dortador.project.ui.finance

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.valriza.db.Finance_account
import com.valriza.db.Finance_category
import com.valriza.db.Finance_transaction
import org.dortador.project.ui.PaneSpec
import org.dortador.project.ui.TeddSidePane

/** Finance's side pane, built on the shared TeddSidePane shell. Widths: default, minimum, maximum. */
private val FINANCE_PANE = PaneSpec("finance.accounts", 288.dp, 240.dp, 440.dp)

@Composable
fun FinanceSidebar(
    accounts: List<Finance_account>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    monthTxns: List<Finance_transaction>,
    categories: List<Finance_category>,
    hideBalance: Boolean,
    onToggleHide: () -> Unit,
    onCreateAccount: () -> Unit,
    defaultAccountId: String? = null,
    onToggleDefault: (String) -> Unit = {},
) {
    TeddSidePane(
        FINANCE_PANE,
        collapsedRow = { expand -> FinanceAccountsCollapsedContent(accounts, selectedId, onSelect, expand) },
    ) {
        // Arguments are positional and ordered differently from this function's parameters.
        // selectedId and defaultAccountId are both String?, so swapping them would still compile.
        FinanceAccountsExpandedContent(
            accounts,
            hideBalance,
            onCreateAccount,
            selectedId,
            defaultAccountId,
            onSelect,
            onToggleDefault,
            monthTxns,
            categories,
            onToggleHide,
        )
    }
}

/**
 * Only XOF is relabelled, as FCFA, its common local name; every other code passes through
 * unchanged.
 */
fun currencyLabel(currency: String): String = when (currency) {
    "XOF" -> "FCFA"
    else -> currency
}
