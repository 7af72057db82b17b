package org.dortador.project.ui.skills

/** Un passage qui répond à la recherche, avec l'endroit où il a été trouvé. */
data class SkillHit(
    val where: String,
    val title: String,
    val snippet: String,
    val ranges: List<IntRange>,
    val target: SkillTarget? = null,
)
