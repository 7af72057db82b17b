/*
 * Holds one skill resource row: its owning skill and optional step, content fields, indexing,
 * refresh and push error state, timestamps, and a numeric deletion flag.
 */
package com.valriza.db

data class Skill_resource(
  val id: String,
  val skill_id: String,
  val step_id: String?,
  val origin: String,
  val format: String,
  val title: String,
  val url: String?,
  val body: String?,
  val order_index: Long,
  val index_status: String?,
  val index_error: String?,
  val indexed_at: Long?,
  val refresh_error: String?,
  val push_error: String?,
  val created_at: Long,
  val updated_at: Long,
  val is_deleted: Long,
  val deleted_at: Long?,
  val synced_at: Long?,
)
