/*
 * Holds one parcours step as an immutable value, linked to a skill by skill_id and optionally to a
 * project by project_id, with timestamps and the deletion flag stored as Long.
 */
package com.valriza.db

data class Parcours_step(
    val id: String,
    val skill_id: String,
    val code: String,
    val kind: String,
    val position: Long,
    val title: String,
    val summary: String?,
    val planned_min: Long,
    val level_name: String?,
    val level_desc: String?,
    val project_id: String?,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
