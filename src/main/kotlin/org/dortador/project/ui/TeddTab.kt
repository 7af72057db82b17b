package org.dortador.project.ui

/** Onglet : `icon` et `count` sont facultatifs. */
data class TeddTab(val id: String, val label: String, val icon: String? = null, val count: Int? = null)
