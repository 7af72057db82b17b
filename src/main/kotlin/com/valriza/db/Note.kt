/*
 * Immutable record of one note row, with its body, display flags, ordering, and soft-delete and
 * sync timestamps.
 */
package com.valriza.db

/**
 * Flags such as is_pinned and is_deleted are typed Long, not Boolean.
 */
data class Note(
    val id: String,
    val parent_kind: String,
    val parent_id: String?,
    val title: String?,
    val body: String,
    val color: String?,
    val is_pinned: Long,
    val is_favorite: Long,
    val tags: String?,
    val attachments: String?,
    val order_index: Long,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
