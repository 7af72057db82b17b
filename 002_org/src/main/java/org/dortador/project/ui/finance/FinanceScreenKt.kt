package org.dortador.project.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.dortador.project.ui.AppSettings
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.settings.SettingsDrawerState

/**
 * Wide-screen finance layout. All state lives in model and appSettings, so the callbacks here only
 * write back to them.
 */
@Composable
private fun FinanceExpandedLayout(
    onNavigate: (Section) -> Unit,
    drawer: SettingsDrawerState,
    model: FinanceModel,
    appSettings: AppSettings,
) {
    Column(Modifier.fillMaxSize().background(TeddTokens.bg)) {
        // Left to right: nav rail, account sidebar, main panel. Picking an account also resets the
        // tab to Expenses, and the sidebar gets only expense transactions dated from MONTH_START
        // to MONTH_END inclusive.
        Row(Modifier.fillMaxSize()) {
            TeddNavRail(Section.Finance, onNavigate, onMenu = drawer::toggle)
            // Sidebar
            FinanceSidebar(
                accounts = model.accounts,
                selectedId = model.selectedId,
                onSelectAccount = { model.selectedId = it; model.tab = FinanceTab.Expenses },
                expenses = model.accTxns.filter { it.date >= MONTH_START && it.date <= MONTH_END && it.type == "expense" },
                categories = model.categories,
                hideBalance = appSettings.hideBalance,
                onToggleBalance = { appSettings.applyHideBalance(!appSettings.hideBalance) },
                onCreateAccount = { model.creatingAccount = true },
                defaultAccountId = model.defaultAccountId,
                onSetDefaultAccount = { model.setDefaultAccount(it) },
            )
            // Main panel
            Column(Modifier.weight(1f).fillMaxHeight().background(TeddTokens.bg)) {
                // Editing does nothing while no account is selected.
                FinanceHero(model.account, model.accTxns) {
                    model.account?.let { model.editingAccount = it }
                }
                // Unlike the other counts, the assets/loans badge skips deleted rows and counts
                // only open loans.
                FinanceTabBar(
                    current = model.tab,
                    onSelect = { model.tab = it },
                    transactions = model.accTxns.size,
                    expenseLists = model.expenseLists.size,
                    assetsLoans = model.assets.count { it.is_deleted == 0L } + model.loans.count { it.is_deleted == 0L && it.status == "open" },
                    simulation = model.simulations.size,
                    onAddSimulation = { model.showAdd = true },
                )
                // weight(1f) gives the tab content only the height left below the hero and tab
                // bar.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    FinanceTabContent(model, compact = false, onSeeAll = null)
                }
            }
        }
    }
}
