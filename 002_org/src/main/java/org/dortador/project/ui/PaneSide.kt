package org.dortador.project.ui

/** Côté de l'écran où une poignée redimensionne une colonne. */
internal enum class PaneSide { Left, Right }
