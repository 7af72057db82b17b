package org.dortador.project.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Réglages d'une colonne redimensionnable : clé de persistance, largeur par
 * défaut, bornes de déplacement, largeur repliée et seuil de repli.
 */
class PaneSpec(
    val key: String,
    val default: Dp,
    val min: Dp,
    val max: Dp,
    val collapsed: Dp = 56.dp,
    // Seuil par défaut : le plus grand de `collapsed + 24dp` et `min − 64dp`.
    val collapseBelow: Dp = maxOf(collapsed + 24.dp, min - 64.dp),
)
