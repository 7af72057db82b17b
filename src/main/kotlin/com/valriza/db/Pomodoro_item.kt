/*
 * Holds one item row, tied to a session through session_id, with its flags and times stored as
 * Long values.
 */
package com.valriza.db

/**
 * As a data class, its equals, hashCode and copy use all fifteen fields, including the nullable
 * ones.
 */
data class Pomodoro_item(
    val id: kotlin.String,
    val session_id: kotlin.String,
    val source_type: kotlin.String,
    val source_id: kotlin.String,
    val custom_title: kotlin.String?,
    val priority: kotlin.Long,
    val order_index: kotlin.Long,
    val completed: kotlin.Long,
    val completed_at: kotlin.Long?,
    val estimated_minutes: kotlin.Long?,
    val created_at: kotlin.Long,
    val updated_at: kotlin.Long,
    val is_deleted: kotlin.Long,
    val deleted_at: kotlin.Long?,
    val synced_at: kotlin.Long?
)
