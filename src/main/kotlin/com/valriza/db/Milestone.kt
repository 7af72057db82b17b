/*
 * Immutable value for one milestone, tied to its objective through objective_id.
 */
package com.valriza.db

/**
 * Data class equality compares every field, timestamps and is_deleted included.
 */
data class Milestone(
    val id: String,
    val objective_id: String,
    val title: String,
    val description: String?,
    val deadline: String?,
    val start_date: String?,
    val progress: Long,
    val order_index: Long,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
