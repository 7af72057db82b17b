package org.dortador.project.ui.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.valriza.db.Finance_account

// Column content of the compact finance layout: the account hero, the tab bar and the
// counts that feed it.
@Composable
private fun FinanceCompactColumn(
    model: FinanceModel,
    account: Finance_account,
    showSwitcher: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the Transactions tab gets the full hero with the account's transactions and an edit
        // action; other tabs show a slim hero with just the switcher.
        if (model.tab == FinanceTab.Transactions) {
            FinanceCompactHero(
                account = account,
                accTxns = model.accTxns,
                accountCount = model.activeAccounts.size,
                onShowSwitcher = remember { { showSwitcher.value = true } },
                onEditAccount = remember(model, account) { { model.editingAccount = account } },
            )
        } else {
            FinanceCompactHeroSlim(
                account = account,
                accountCount = model.activeAccounts.size,
                onShowSwitcher = remember { { showSwitcher.value = true } },
            )
        }
        // Tab badge counts are recomputed from the model on every recomposition.
        FinanceCompactTabBar(
            tab = model.tab,
            onTabChange = remember(model) { { t -> model.tab = t } },
            txnCount = model.accTxns.size,
            listCount = model.expenseLists.size,
            // Live assets plus open, non-deleted loans.
            heritageCount = model.assets.count { it.is_deleted == 0L } +
                model.loans.count { it.is_deleted == 0L && it.status == "open" },
            projetsCount = model.simulations.size,
        )
    }
}
