/*
 * Holds one expense list as immutable values, with flags and timestamps stored as Long and
 * optional columns as nullable fields.
 */
package com.valriza.db

data class Expense_list(
    val id: String,
    val name: String,
    val description: String?,
    val status: String,
    val date: String?,
    val recurrence: String,
    val next_reset_date: String?,
    val last_reset_date: String?,
    val reset_mode: String,
    val order_index: Long,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
