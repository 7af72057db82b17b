package org.dortador.project.ui.settings

/** A model service option. */
data class ModelService(
    val id: String,
    val label: String,
    val url: String,
    val kind: String,
    val needsKey: Boolean,
    val example: String,
    val window: Int,
)
