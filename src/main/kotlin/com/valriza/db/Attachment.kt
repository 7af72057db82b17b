/*
 * Immutable record tying one file to an owner by kind and id, with its size, status, ordering and
 * timestamps.
 */
package com.valriza.db

/**
 * The storage key, hash, dimensions, deleted_at and synced_at may all be null.
 */
data class Attachment(
    val id: String,
    val owner_kind: String,
    val owner_id: String,
    val file_name: String,
    val mime_type: String,
    val size_bytes: Long,
    val storage_key: String?,
    val sha256: String?,
    val width: Long?,
    val height: Long?,
    val status: String,
    val order_index: Long,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
