package org.dortador.project.ui.focus

/** Onglets de l'écran Focus. */
enum class FocusTab { Today, Timeline, History, Review }
