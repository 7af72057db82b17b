/*
 * Groups the vault's fields as read-only values, compared by value.
 */
package com.valriza.db

data class Relation_vault(
    val id: String,
    val wrapped_key: String,
    val kdf: String,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
