/*
 * Immutable keychain item row tied to keychain_id, with Long timestamps and a Long deletion flag.
 */
package com.valriza.db

data class Keychain_item(
    val id: String,
    val keychain_id: String,
    val payload: String,
    val order_index: Long,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
