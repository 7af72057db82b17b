package org.dortador.project.ui.finance

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.valriza.db.Finance_account
import com.valriza.db.Finance_transaction
import org.dortador.project.db.TODAY_ISO
import org.dortador.project.ui.nav.Section

@Composable
private fun CompactTabBox(
    model: FinanceModel,
    showAllTx: MutableState<Boolean>,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // This only sets showAllTx to true; the owner of that state must clear it.
        FinanceTabContent(model, compact = true, onSeeAll = { showAllTx.value = true })
    }
}

@Composable
private fun AccountSwitcherSection(
    model: FinanceModel,
    showSwitcher: MutableState<Boolean>,
) {
    // Creating an account only sets the model's creating flag; the switcher stays open until
    // onClose runs.
    FinanceAccountSwitcherSheet(
        accounts = model.activeAccounts,
        selectedId = model.selectedId,
        onSelect = model::setSelectedAccountId,
        onCreate = { model.setCreatingAccount(true) },
        onClose = { showSwitcher.value = false },
        defaultAccountId = model.defaultAccountId,
        onToggleDefault = model::toggleDefaultAccount,
    )
}

@Composable
private fun QuickAddSection(
    account: Finance_account,
    model: FinanceModel,
    showQuickAdd: MutableState<Boolean>,
) {
    // Quick add always dates the transaction today; onShowAdd opens the full add form instead.
    FinanceQuickAddSheet(
        account = account,
        categories = model.categories,
        onClose = { showQuickAdd.value = false },
        onShowAdd = { model.setShowAdd(true) },
        onAdd = { type, amount, text, catId ->
            // A blank description is stored as no description.
            model.createTx(
                account.id, TODAY_ISO, type, amount,
                text.ifBlank { null }, catId, null,
            )
        },
    )
}

private fun editTx(model: FinanceModel, tx: Finance_transaction) {
    model.setEditingTx(tx)
}

/**
 * Hides settings before switching to the Backup section, so settings is not left open over it.
 */
private fun openBackup(onNavigate: (Section) -> Unit, showSettings: MutableState<Boolean>) {
    showSettings.value = false
    onNavigate(Section.Backup)
}
