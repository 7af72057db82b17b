package org.dortador.project.ui.skills

/** Message affiché : texte, sources, statut et note éventuelle. */
data class ShownMessage(
    val id: String,
    val fromUser: Boolean,
    val text: String,
    val sources: List<Source>,
    val status: String,
    val note: String?,
)
