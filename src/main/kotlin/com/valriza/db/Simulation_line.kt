/*
 * Holds one labelled expression belonging to a simulation, with its position, timestamps,
 * soft-delete fields and an optional sync time.
 */
package com.valriza.db

data class Simulation_line(
    val id: String,
    val simulation_id: String,
    val label: String,
    val expression: String,
    val order_index: Long,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
