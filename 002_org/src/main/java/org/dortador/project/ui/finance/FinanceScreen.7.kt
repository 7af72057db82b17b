package org.dortador.project.ui.finance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.valriza.db.Asset
import com.valriza.db.Expense_list
import com.valriza.db.Expense_list_item
import com.valriza.db.Finance_transaction
import com.valriza.db.Loan
import com.valriza.db.Simulation
import com.valriza.db.Simulation_line
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.LocalUseFullScreenForm
import org.dortador.project.ui.nav.Section

// Picks the layout that fits the window class.
@Composable
private fun FinanceLayoutFor(
    wc: WindowClass,
    model: FinanceModel,
    repos: TeddRepositories,
    onNavigate: ((Section) -> Unit)?,
) {
    // Only Compact gets the compact layout, so every other window class falls through to the
    // expanded one.
    if (wc == WindowClass.Compact) {
        FinanceCompactLayout(model = model, repos = repos, onNavigate = onNavigate)
    } else {
        FinanceExpandedLayout(model = model, repos = repos, onNavigate = onNavigate)
    }
}

/**
 * The full-screen-form flag is tested against the same Compact value that FinanceLayoutFor uses,
 * so full-screen forms appear only with the compact layout.
 */
@Composable
private fun FinanceScreenProviders(
    hideBalance: Boolean,
    model: FinanceModel,
    repos: TeddRepositories,
    onNavigate: ((Section) -> Unit)?,
    windowClass: WindowClass,
) {
    // Provide the hide-balance flag to every section composable, and use
    // full-screen forms on compact windows.
    CompositionLocalProvider(
        LocalHideBalance provides hideBalance,
        LocalUseFullScreenForm provides (windowClass == WindowClass.Compact),
    ) {
        // This runs inside the provider so that both layouts and their sections read the provided
        // hide-balance and full-screen-form values.
        FinanceLayoutFor(windowClass, model, repos, onNavigate)
    }
}

/**
 * These adapters pass their arguments unchanged to the matching FinanceModel call and return its
 * result. They do no checks, filtering or null handling of their own.
 */
private fun onTxFilterChanged(
    model: FinanceModel,
    it: TxFilter,
) = model.setTxFilter(it)

private fun onTxPeriodChanged(
    model: FinanceModel,
    it: TxPeriod,
) = model.setTxPeriod(it)

private fun onTxCategoryChanged(
    model: FinanceModel,
    it: String?,
) = model.setTxCategoryId(it)

private fun onSearchChanged(
    model: FinanceModel,
    it: String,
) = model.setSearch(it)

private fun onEditTx(
    model: FinanceModel,
    it: Finance_transaction,
) = model.setEditingTx(it)

private fun onEditAsset(
    model: FinanceModel,
    it: Asset,
) = model.setEditingAsset(it)

private fun onValueAsset(
    model: FinanceModel,
    it: Asset,
) = model.setValuingAsset(it)

private fun onDeleteAsset(
    model: FinanceModel,
    it: Asset,
) = model.deleteAsset(it)

private fun onEditLoan(
    model: FinanceModel,
    it: Loan,
) = model.setEditingLoan(it)

private fun onRepayLoan(
    model: FinanceModel,
    it: Loan,
) = model.setRepayingLoan(it)

private fun onViewLoanPayments(
    model: FinanceModel,
    it: Loan,
) = model.setViewingLoanPayments(it)

private fun onConfirmDeleteLoan(
    model: FinanceModel,
    it: Loan,
) = model.setConfirmDeleteLoan(it)

private fun onToggleExpanded(
    model: FinanceModel,
    it: String,
) = model.toggleExpanded(it)

private fun onMarkItem(
    model: FinanceModel,
    it: Expense_list_item,
) = model.setMarkingItem(it)

/**
 * This takes an item id rather than an Expense_list_item, unlike onMarkItem.
 */
private fun onUntickItem(
    model: FinanceModel,
    it: String,
) = model.untickItem(it)

private fun onEditList(
    model: FinanceModel,
    it: Expense_list,
) = model.setEditingList(it)

/**
 * The arguments keep addItem's order: list id, name, planned amount, category id (which may be
 * null), then quantity.
 */
private fun onAddItem(
    model: FinanceModel,
    listId: String,
    name: String,
    planned: Long,
    catId: String?,
    qty: Int,
) = model.addItem(listId, name, planned, catId, qty)

private fun onDeleteItem(
    model: FinanceModel,
    it: String,
) = model.deleteItem(it)

private fun onEditItem(
    model: FinanceModel,
    item: Expense_list_item,
    name: String,
    planned: Long,
    catId: String?,
) = model.editItem(item, name, planned, catId)

private fun onCloneList(
    model: FinanceModel,
    it: Expense_list,
) = model.cloneList(it)

private fun onSendToPomodoro(
    model: FinanceModel,
    it: Expense_list_item,
) = model.sendItemToPomodoro(it)

private fun onSetWallet(
    model: FinanceModel,
    it: Expense_list_item,
) = model.setWalletItem(it)

private fun onSelectSimulation(
    model: FinanceModel,
    it: String,
) = model.setSelectedSimulationId(it)

private fun onRenameSimulation(
    model: FinanceModel,
    it: Simulation,
) = model.setRenamingSimulation(it)

private fun onDuplicateSimulation(
    model: FinanceModel,
    it: Simulation,
) = model.duplicateSimulation(it)

private fun onConfirmDeleteSimulation(
    model: FinanceModel,
    it: Simulation,
) = model.setConfirmDeleteSimulation(it)

private fun onAddSimulationLine(
    model: FinanceModel,
    id: String,
    label: String,
    expr: String,
) = model.addSimulationLine(id, label, expr)

private fun onEditSimulationLine(
    model: FinanceModel,
    line: Simulation_line,
    label: String,
    expr: String,
) = model.editSimulationLine(line, label, expr)

private fun onDeleteSimulationLine(
    model: FinanceModel,
    it: Simulation_line,
) = model.deleteSimulationLine(it)

/**
 * The delta is passed through without a range check, so any bounds on the move are up to
 * moveSimulationLine.
 */
private fun onMoveSimulationLine(
    model: FinanceModel,
    line: Simulation_line,
    delta: Int,
) = model.moveSimulationLine(line, delta)

private fun onSelectAccount(
    model: FinanceModel,
    it: String,
) = model.setSelectedAccountId(it)

private fun onToggleDefaultAccount(
    model: FinanceModel,
    it: String,
) = model.toggleDefaultAccount(it)

private fun onSetTab(
    model: FinanceModel,
    it: FinanceTab,
) = model.setTab(it)

// No-op Section handler.
private fun noNavigate(_s: Section) = Unit
