/*
 * Holds a micro-task's title and an optional minute estimate.
 */
package org.dortador.project.ui.objectives

data class MicroTaskDraft(
    val title: String,
    val minutes: Int?
)
