package org.dortador.project.ui

import androidx.compose.ui.unit.dp

/**
 * Échelle des dimensions de composants et des measures de contenu.
 */
object TeddSize {

    // --- Contrôles — trois hauteurs.

    /** Petite hauteur de contrôle. */
    val controlSm = 32.dp

    /** Hauteur de contrôle standard. */
    val controlMd = 40.dp

    /** Grande hauteur de contrôle. */
    val controlLg = 48.dp

    /** Taille d'icône compacte. */
    val iconSm = 16.dp

    /** Largeur de la barre latérale. */
    val sidebar = 248.dp

    // --- Largeurs de panne de contenu ---

    /** Largeur du panneau latéral. */
    val sidePanel = 480.dp

    /** Mesure de lecture standard. */
    val measure = 680.dp
}
