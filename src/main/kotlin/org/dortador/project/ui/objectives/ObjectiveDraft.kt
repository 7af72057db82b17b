/*
 * Bundles the form values of one objective, including its milestone and micro-task drafts, as one
 * immutable value.
 */
package org.dortador.project.ui.objectives

/**
 * Only year, categoryId and skillId may be null, and microTasks starts empty when omitted.
 */
data class ObjectiveDraft(
    val title: String,
    val description: String,
    val motivation: String,
    val deadline: String,
    val year: Long?,
    val status: String,
    val progress: Int,
    val categoryId: String?,
    val skillId: String?,
    val milestones: List<MilestoneDraft>,
    val microTasks: List<MicroTaskDraft> = emptyList()
)
