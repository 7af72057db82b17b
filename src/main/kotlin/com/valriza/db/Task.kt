/*
 * Immutable value for one task, carrying both a required status string and a nullable status_id,
 * plus optional effort, minutes and date strings.
 */
package com.valriza.db

/**
 * Data class copy changes chosen fields and keeps all others.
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
    val start_date: String?,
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
    val synced_at: Long?
)
