package org.dortador.project.sync

import kotlinx.serialization.Serializable

/**
 * Record of a single sync run: when it started and finished, whether it succeeded, what
 * triggered it, how many items were pushed and an optional error message.
 */
@Serializable
data class SyncRunEntry(
    val id: String,
    val startedAt: Long,
    val finishedAt: Long,
    val success: Boolean,
    val trigger: SyncTrigger,
    val pushedCount: Int,
    val errorMessage: String? = null,
) {
    /** Run duration in milliseconds, never negative. */
    val durationMs: Long get() = (finishedAt - startedAt).coerceAtLeast(0)
}
