/*
 * Holds a milestone's editable fields, with a nullable id and progress defaulting to 0.
 */
package org.dortador.project.ui.objectives

data class MilestoneDraft(
    val id: String?,
    val title: String,
    val deadline: String,
    val progress: Int = 0
)
