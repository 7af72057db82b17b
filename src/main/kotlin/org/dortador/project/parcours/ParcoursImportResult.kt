package org.dortador.project.parcours

/** Compte rendu d'un import de parcours. */
data class ParcoursImportResult(
    val skillId: String,
    val skillCreated: Boolean,
    val steps: Int,
    val objectives: Int,
    val tasks: Int,
    val micros: Int,
    val projects: Int,
    val actions: Int,
    /** Déclaration remplie par l'import. */
    val declaration: List<DeclaredStep> = emptyList(),
    /** Enveloppe globale de la formation (1000 h par défaut). */
    val targetHours: Long = 1000L,
)
