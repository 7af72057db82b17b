package org.dortador.project.ui

/** Côté de l'écran où une poignée redimensionne une colonne. */
enum class PaneSide { Left, Right }
