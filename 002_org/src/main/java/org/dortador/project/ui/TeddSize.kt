package org.dortador.project.ui

import androidx.compose.ui.unit.dp

/**
 * Échelle des dimensions de composants et des measures de contenu.
 */
object TeddSize {

    // --- Contrôles — trois hauteurs.

    /** Petite hauteur de contrôle. */
    val ControlSm = 32.dp

    /** Hauteur de contrôle standard. */
    val ControlMd = 40.dp

    /** Grande hauteur de contrôle. */
    val ControlLg = 48.dp

    /** Largeur de la barre latérale. */
    val Sidebar = 248.dp

    // --- Largeurs de panne de contenu ---

    /** Largeur du panneau latéral. */
    val SidePanel = 480.dp

    /** Mesure de lecture standard. */
    val Measure = 680.dp
}
