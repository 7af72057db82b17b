/*
 * Holds one item of an expense list, linked by list_id, with planned as required and actual_ as
 * nullable.
 */
package com.valriza.db

data class Expense_list_item(
    val id: String,
    val list_id: String,
    val name: String,
    val planned: Long,
    val actual_: Long?,
    val cat_id: String?,
    val is_done: Long,
    val order_index: Long,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
