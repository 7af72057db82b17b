package org.dortador.project.ui.objectives

/** A milestone as edited in a form. */
data class MilestoneDraft(
    val id: String?,
    val title: String,
    val deadline: String,
    val progress: Int = 0,
    val start: String = "",
)
