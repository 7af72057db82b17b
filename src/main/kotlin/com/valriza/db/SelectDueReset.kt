/*
 * Groups scheduling and reset fields as read-only values; equality, hashing and copy compare every
 * field.
 */
package com.valriza.db

/**
 * Dates are held as Strings and timestamps as Longs; nullable fields accept null.
 */
data class SelectDueReset(
    val id: String,
    val name: String,
    val description: String?,
    val status: String,
    val date: String?,
    val recurrence: String,
    val next_reset_date: String,
    val last_reset_date: String?,
    val reset_mode: String,
    val order_index: Long,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
