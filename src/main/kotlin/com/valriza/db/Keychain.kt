/*
 * Holds one keychain record as an immutable value; wrapped_key and kdf are plain Strings beside an
 * order_index.
 */
package com.valriza.db

data class Keychain(
    val id: String,
    val name: String,
    val icon: String,
    val color: String,
    val wrapped_key: String,
    val kdf: String,
    val order_index: Long,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
