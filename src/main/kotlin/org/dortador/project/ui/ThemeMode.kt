package org.dortador.project.ui

/** Mode d'affichage. `System` suit le système. */
enum class ThemeMode { Light, Dark, System }
