/*
 * Holds one wall card's body text, with nullable author, source, tags, deleted_at and synced_at,
 * and pinned stored as Long.
 */
package com.valriza.db

data class Wall_card(
    val id: String,
    val kind: String,
    val body: String,
    val author: String?,
    val source: String?,
    val tags: String?,
    val pinned: Long,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
