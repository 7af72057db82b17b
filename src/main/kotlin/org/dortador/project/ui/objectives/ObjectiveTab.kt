/*
 * Lists the objective tabs, each pairing a lowercase key with a French display label.
 */
package org.dortador.project.ui.objectives

enum class ObjectiveTab(val key: String, val label: String) {
    Active("active", "Actifs"),
    Done("done", "Termin\u00e9s"),
    All("all", "Tous")
}
