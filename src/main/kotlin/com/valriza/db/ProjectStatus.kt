/*
 * Holds one status row tied to a project through project_id, with is_terminal and is_deleted kept
 * as Long flags.
 */
package com.valriza.db

data class ProjectStatus(
    val id: String,
    val project_id: String,
    val name: String,
    val color: String,
    val order_index: Long,
    val is_terminal: Long,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?,
)
