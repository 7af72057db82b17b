/*
 * Saves an account draft: a new account is created at the end of the order (index = current
 * account count) and becomes the selected account, while an existing one is updated with its order
 * index kept and its balance written only if it changed.
 */
package org.dortador.project.ui.finance

import com.valriza.db.Finance_account
import org.dortador.project.db.TeddRepositories

/**
 * Enregistre le compte : création (et sélection du nouveau compte) ou mise à
 * jour, puis le solde s'il a été modifié.
 */
suspend fun saveFinanceAccount(
    existing: Finance_account?,
    repos: TeddRepositories,
    draft: AccountDraft,
    model: FinanceModel,
) {
    if (existing == null) {
        val newId = repos.financeAccounts.create(
            name = draft.name, type = draft.type, currency = draft.currency, balance = draft.balance,
            icon = draft.icon, color = draft.color, bankName = draft.bank, last4 = draft.last4,
            lowThresholdCents = draft.lowThreshold, highThresholdCents = draft.highThreshold,
            orderIndex = model.accounts.size.toLong(),
        )
        model.selectedAccountId = newId
    } else {
        // The update call takes no balance, so a changed balance is saved by the separate call
        // below.
        repos.financeAccounts.update(
            id = existing.id, name = draft.name, type = draft.type, currency = draft.currency,
            icon = draft.icon, color = draft.color, bank = draft.bank, last4 = draft.last4,
            lowT = draft.lowThreshold, highT = draft.highThreshold, order = existing.order_index,
        )
        // For example, draft 1500 against stored 1500 skips the write.
        if (draft.balance != existing.balance) repos.financeAccounts.setBalance(existing.id, draft.balance)
    }
}
