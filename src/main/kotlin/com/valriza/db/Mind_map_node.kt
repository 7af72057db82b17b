/*
 * Immutable record of one mind map node row, with its text, parent, ordering, and soft-delete and
 * sync timestamps.
 */
package com.valriza.db

data class Mind_map_node(
    val id: String,
    val map_id: String,
    val parent_id: String?,
    val text: String,
    val color: String?,
    val source_kind: String?,
    val source_id: String?,
    val order_index: Long,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
