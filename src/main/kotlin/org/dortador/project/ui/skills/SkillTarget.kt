package org.dortador.project.ui.skills

/**
 * Cible de navigation d'un texte TEDD : une étape ou un objectif.
 */
data class SkillTarget(
    val key: String,
    val stepId: String? = null, // présent → cible l'étape
    val objectiveId: String? = null // présent → cible l'objectif
)
