/*
 * Defines five tabs in declaration order, each pairing a lowercase string key with a display label
 * and an icon name.
 */
package org.dortador.project.ui.finance

enum class FinanceTab(val key: String, val label: String, val icon: String) {
  Transactions("transactions", "Transactions", "list"),
  Dashboard("dashboard", "Tableau de bord", "cards"),
  Lists("lists", "Listes de dépenses", "inbox"),
  Patrimoine("patrimoine", "Patrimoine", "home"),
  Simulation("simulation", "Simulation", "draw"),
}
