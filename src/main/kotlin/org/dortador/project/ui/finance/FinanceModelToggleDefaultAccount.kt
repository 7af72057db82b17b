/*
 * Writes the default-account preference, or deletes it for null, without changing
 * defaultAccountId.
 */
package org.dortador.project.ui.finance

suspend fun FinanceModel.toggleDefaultAccount(nouveau: String?) {
    if (nouveau == null) {
        repos.preferences.delete("finance.default_account")
    } else {
        repos.preferences.set("finance.default_account", nouveau)
    }
}
