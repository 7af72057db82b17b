/*
 * Pairs a batch of reactions with the cursor that the next read resumes from.
 */
package org.dortador.project.core

data class CoreReactions(
    val reactions: List<CoreReaction>,
    val cursor: Long,
)
