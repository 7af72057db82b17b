/*
 * Holds one timer record as immutable values; every numeric field, including running and
 * is_deleted, is typed Long.
 */
package com.valriza.db

/**
 * Being a data class, it compares, hashes and copies by all fourteen fields.
 */
data class Timer_state(
    val id: String,
    val running: Long,
    val started_at: Long?,
    val planned_minutes: Long,
    val item_id: String?,
    val skill_id: String?,
    val paused_at: Long?,
    val paused_accum_ms: Long,
    val device: String?,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
