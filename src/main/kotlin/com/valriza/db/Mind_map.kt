/*
 * Immutable mind map record; copy() gives a changed instance and leaves this one as it is.
 */
package com.valriza.db

/**
 * color, skill_id, objective_id, deleted_at and synced_at are nullable.
 */
data class Mind_map (
    val id: String,
    val title: String,
    val color: String?,
    val skill_id: String?,
    val objective_id: String?,
    val order_index: Long,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?,
)
