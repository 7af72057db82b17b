package com.valriza.db

/**
 * Une compétence, groupée dans une famille.
 */
data class Competence(
    val id: String,
    val family_id: String,
    val skill_id: String?,
    val name: String,
    val description: String?,
    val order_index: Long,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?,
)
