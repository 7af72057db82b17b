/*
 * Holds one checklist entry of an item as an immutable value, sorted by order_index, with checked
 * and is_deleted stored as Long and sync fields nullable.
 */
package com.valriza.db

data class Pomodoro_check(
    val id: String,
    val item_id: String,
    val label: String,
    val note: String?,
    val checked: Long,
    val order_index: Long,
    val source_type: String?,
    val source_id: String?,
    val estimated_minutes: Long?,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
