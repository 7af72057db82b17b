/*
 * Holds one task record as immutable values, with nullable fields for optional attributes and Long
 * values for the deleted flag and the completion, creation, update, deletion and sync times.
 */
package com.valriza.db

/**
 * As a data class, equals, hashCode and copy() cover every property, so two Tasks with the same id
 * but different updated_at are not equal.
 */
data class Task(
    val id: String,
    val parent_kind: String,
    val parent_id: String?,
    val status_id: String?,
    val title: String,
    val description: String?,
    val status: String,
    val priority: String?,
    val effort: Long?,
    val due_date: String?,
    val estimated_minutes: Long?,
    val real_minutes: Long?,
    val recurrence: String?,
    val pomodoro_pool_date: String?,
    val order_index: Long,
    val completed_at: Long?,
    val kind: String?,
    val deliverable: String?,
    val acceptance: String?,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?,
)
