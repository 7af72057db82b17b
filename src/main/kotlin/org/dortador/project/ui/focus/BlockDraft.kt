package org.dortador.project.ui.focus

/** Formulaire d'édition d'un bloc. */
data class BlockDraft(
    val id: String?,
    val start: Int,
    val end: Int,
    val title: String,
    val itemId: String?,
)
