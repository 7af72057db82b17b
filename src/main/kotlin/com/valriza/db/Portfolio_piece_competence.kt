/*
 * Holds one record that pairs a piece_id with a competence_id, with an optional criterion_id and
 * note.
 */
package com.valriza.db

/**
 * Equality covers all eleven properties, including id.
 */
data class Portfolio_piece_competence(
    val id: String,
    val piece_id: String,
    val competence_id: String,
    val criterion_id: String?,
    val note: String?,
    val order_index: Long,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
