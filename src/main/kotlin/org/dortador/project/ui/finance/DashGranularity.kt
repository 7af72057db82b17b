/*
 * Lists the dashboard's day, week and month granularities, each with a French label.
 */
package org.dortador.project.ui.finance

internal enum class DashGranularity(val label: String) { Day("Jour"), Week("Semaine"), Month("Mois") }
