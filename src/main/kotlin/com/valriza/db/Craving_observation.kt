/*
 * Immutable record of one craving observation; is_deleted is a Long flag, and deleted_at and
 * synced_at may be null.
 */
package com.valriza.db

data class Craving_observation(
    val id: String,
    val habit: String,
    val date: String,
    val sensations: String,
    val zones: String,
    val intensity: Long,
    val outcome: String,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
