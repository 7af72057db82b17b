/*
 * Immutable row type pairing an objective id with a progress value and its recording time.
 */
package com.valriza.db

data class Objective_progress_history(
    val id: String,
    val objective_id: String,
    val progress: Long,
    val recorded_at: Long,
)
