package org.dortador.project.ui.finance

/** Sens des transactions à afficher. */
enum class TxFilter(val key: String, val label: String) {
    /**
     * key is a lowercase identifier; label holds the French text.
     */
    All("all", "Tout"), Expense("expense", "Dépenses"), Income("income", "Entrées"), Transfer("transfer", "Transferts")
}
