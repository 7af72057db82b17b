/*
 * Holds one portfolio piece record as an immutable value; equals, hashCode and copy cover all
 * eighteen properties.
 */
package com.valriza.db

/**
 * Nullable types mark the optional fields, and the flags and timestamps are plain Long values.
 */
data class Portfolio_piece(
    val id: String,
    val title: String,
    val subtitle: String?,
    val body: String,
    val links: String?,
    val images: String?,
    val date_start: String?,
    val date_end: String?,
    val project_id: String?,
    val step_id: String?,
    val status: String,
    val pinned: Long,
    val order_index: Long,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
