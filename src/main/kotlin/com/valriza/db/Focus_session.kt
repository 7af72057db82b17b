/*
 * Holds one focus session record as an immutable value with equality by fields; is_deleted is a
 * Long flag, not Boolean.
 */
package com.valriza.db

data class Focus_session(
    val id: String,
    val started_at: Long,
    val ended_at: Long,
    val focus_minutes: Long,
    val break_minutes: Long,
    val pomodoros: Long,
    val task_id: String?,
    val note: String?,
    val skill_id: String?,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
