/*
 * Immutable row type for an organization; is_deleted is a Long rather than a Boolean, and
 * description, deleted_at and synced_at may be null.
 */
package com.valriza.db

data class Organization(
    val id: String,
    val name: String,
    val description: String?,
    val color: String,
    val icon: String,
    val order_index: Long,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?,
)
