package org.dortador.project.ui.finance

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.valriza.db.Asset
import com.valriza.db.Expense_entry
import com.valriza.db.Expense_list
import com.valriza.db.Expense_list_item
import com.valriza.db.Finance_account
import com.valriza.db.Finance_transaction
import com.valriza.db.Loan
import com.valriza.db.Loan_payment
import com.valriza.db.Simulation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.settings.SettingsScreen

/** Settings shown full-size over the compact finance layout. Back closes it; the extra action
 *  hands navigation over to [onNavigate]. */
@Composable
private fun financeCompactLayoutSettings(
    onNavigate: (Section) -> Unit,
    showSettings: MutableState<Boolean>,
) = SettingsScreen(
    onBack = { showSettings.setSettingsShown(false) },
    modifier = Modifier.fillMaxSize(),
    onOpenFullSettings = { financeCompactLayoutSettingsNavigate(onNavigate, showSettings) },
)

// Accessors for the compact layout's toggle states.
private fun MutableState<Boolean>.isQuickAddShown() = value
/**
 * Each accessor only reads or writes the receiver's value. Which toggle changes depends on the
 * state object it is called on, not on the accessor's name.
 */
private fun MutableState<Boolean>.setQuickAddShown(v: Boolean) { value = v }
private fun MutableState<Boolean>.isSwitcherShown() = value
private fun MutableState<Boolean>.setSwitcherShown(v: Boolean) { value = v }
private fun MutableState<Boolean>.isAllTxShown() = value
private fun MutableState<Boolean>.setAllTxShown(v: Boolean) { value = v }
private fun MutableState<Boolean>.isSettingsShown() = value
private fun MutableState<Boolean>.setSettingsShown(v: Boolean) { value = v }

private fun FinanceModel.createSimulationAction(name: String, note: String?) = createSimulation(name, note)
private fun FinanceModel.renameSimulationAction(sim: Simulation, name: String, note: String?) = renameSimulation(sim, name, note)
/**
 * The asset to save is read from model.editingAsset, so callers pass only the form fields.
 */
private fun FinanceModel.saveAssetAction(name: String, kind: String, currency: String, value: Long?, price: Long?, acquired: String?, note: String?) = saveAsset(editingAsset, name, kind, currency, value, price, acquired, note)
private fun FinanceModel.createLoanAction(direction: String, counterparty: String, principal: Long, interest: Long, date: String, dueDate: String?, note: String?, accountId: String?) = createLoan(direction, counterparty, principal, interest, date, dueDate, note, accountId)
private fun FinanceModel.updateLoanAction(loan: Loan, counterparty: String, interest: Long, dueDate: String?, note: String?) = updateLoan(loan, counterparty, interest, dueDate, note)
private fun FinanceModel.repayLoanAction(loan: Loan, amount: Long, date: String, accountId: String, note: String?) = repayLoan(loan, amount, date, accountId, note)
private fun FinanceModel.deleteLoanPaymentAction(payment: Loan_payment) = deleteLoanPayment(payment)
private fun FinanceModel.recordValuationAction(asset: Asset, value: Long, date: String, note: String?) = recordValuation(asset, value, date, note)
/**
 * The trailing argument to addEntry is always null here.
 */
private fun FinanceModel.addEntryAction(item: Expense_list_item, label: String, amount: Long, date: String?) = addEntry(item, label, amount, date, null)
private fun FinanceModel.addEntryPaidAction(item: Expense_list_item, label: String, amount: Long, date: String?, accountId: String) = addEntryPaid(item, label, amount, date, accountId)
/**
 * The entry keeps its current note, because this edit only changes the label, amount and date.
 */
private fun FinanceModel.updateEntryAction(entry: Expense_entry, label: String, amount: Long, date: String?) = updateEntry(entry, label, amount, date, entry.note)
private fun FinanceModel.deleteEntryAction(entry: Expense_entry) = deleteEntry(entry)
private fun FinanceModel.markItemDoneAction(item: Expense_list_item, actual: Long, accId: String, date: String, desc: String, extra: String?) = markItemDone(item, actual, accId, date, desc)

private fun saveListAction(
    scope: CoroutineScope,
    model: FinanceModel,
    existing: Expense_list?,
    repos: TeddRepositories,
    draft: ListDraft,
) {
    // The save runs in a coroutine on scope, and this function returns before the save has
    // finished. The coroutine gets existing and draft as arguments, so it does not read the
    // model's list fields.
    scope.launch { saveListInBackground(existing, repos, draft, model) }
    // It is safe to clear these flags right away because the launched save already holds existing.
    // Clearing them closes the editor without waiting for the database write.
    model.editingList  = null
    model.creatingList = false
}

private fun saveAccountAction(
    scope: CoroutineScope,
    model: FinanceModel,
    existing: Finance_account?,
    repos: TeddRepositories,
    draft: AccountDraft,
) {
    // This follows the same order as saveListAction: launch the save with the captured existing
    // and draft, then clear the editing and creating flags so the editor closes at once.
    scope.launch { saveAccountInBackground(existing, repos, draft, model) }
    model.editingAccount  = null
    model.creatingAccount = false
}


private fun createTxAction(model: FinanceModel, account: Finance_account, date: String, type: String, amount: Long, description: String?, catId: String?, toAccountId: String?, extra: String?) {
    // The add form is hidden only after createTx returns.
    model.createTx(account.id, date, type, amount, description, catId, toAccountId)
    model.showAdd = false
}
private fun updateTxAction(model: FinanceModel, tx: Finance_transaction, date: String, type: String, amount: Long, description: String?, catId: String?, toAccountId: String?, extra: String?) {
    // tx is passed in directly, so clearing editingTx afterwards cannot change which transaction
    // gets updated.
    model.updateTx(tx, date, type, amount, description, catId, toAccountId)
    model.editingTx = null
}
