/*
 * Lists the time periods for filtering transactions, each pairing a short key with a French
 * display label.
 */
package org.dortador.project.ui.finance

/** Période temporelle de filtrage des transactions. */
enum class TxPeriod(val key: String, val label: String) {
    All("all", "Tout"), Today("today", "Aujourd'hui"), Last7("7d", "7 jours"),
    Last30("30d", "30 jours"), ThisMonth("month", "Ce mois"), LastMonth("lastmonth", "Mois préc.")
}
