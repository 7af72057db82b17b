/*
 * Immutable record of one expense tied to an item through item_id, with a Long amount, an
 * order_index, and optional date, note and tx_id.
 */
package com.valriza.db

data class Expense_entry(
    val id: String,
    val item_id: String,
    val label: String,
    val amount: Long,
    val date: String?,
    val note: String?,
    val tx_id: String?,
    val order_index: Long,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
