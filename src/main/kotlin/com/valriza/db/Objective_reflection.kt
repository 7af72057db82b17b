/*
 * Immutable row type holding reflection text for one attempt at an objective; missed_deadline,
 * deleted_at and synced_at may be null.
 */
package com.valriza.db

data class Objective_reflection(
    val id: String,
    val objective_id: String,
    val attempt: Long,
    val text: String,
    val missed_deadline: String?,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?,
)
