package org.dortador.project.parcours

/**
 * Arborescence déclarée : 1 DeclaredStep = 1 étape, avec ses [leaves].
 */
data class DeclaredStep(
    val code: String,
    val title: String,
    val isProject: Boolean,
    val level: String?,
    val leaves: List<DeclaredLeaf>,
)
