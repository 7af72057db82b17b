/*
 * Holds one session row: status and the two dates are strings, and its times and flags are Long
 * values.
 */
package com.valriza.db

/**
 * date_end and ended_at may be null.
 */
data class Pomodoro_session(
    val id: kotlin.String,
    val date_start: kotlin.String,
    val date_end: kotlin.String?,
    val status: kotlin.String,
    val timer_minutes: kotlin.Long,
    val started_at: kotlin.Long,
    val ended_at: kotlin.Long?,
    val created_at: kotlin.Long,
    val updated_at: kotlin.Long,
    val is_deleted: kotlin.Long,
    val deleted_at: kotlin.Long?,
    val synced_at: kotlin.Long?
)
