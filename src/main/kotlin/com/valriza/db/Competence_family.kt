package com.valriza.db

/**
 * Une famille de compétences.
 */
data class Competence_family(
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
