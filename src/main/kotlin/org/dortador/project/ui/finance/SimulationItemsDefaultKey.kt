package org.dortador.project.ui.finance

// Default content type of the list items: none.
private val SimulationItemsDefaultKey: (Any?) -> Any? = { null }
