package org.dortador.project.ui.skills

/**
 * Texte d'explication TEDD.
 * [where] = où le texte est vu.
 * [target] = cible de navigation (étape / objectif), si connue.
 */
data class SkillText(
    val where: String,
    val title: String,
    val text: String,
    val target: SkillTarget? = null
)
