package org.dortador.project.parcours

/**
 * Fiche de savoir/compétence/comportement (niveau feuille).
 */
data class DeclaredLeaf(
    val id: String,
    val title: String,
    val minutes: Int,
    val kind: String?,
)
