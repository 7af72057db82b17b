/*
 * Holds one item row: its vault_id, payload, timestamps, soft-delete flag and sync time.
 */
package com.valriza.db

data class Relation_item(
  val id: String,
  val vault_id: String,
  val payload: String,
  val created_at: Long,
  val updated_at: Long,
  val is_deleted: Long,
  val deleted_at: Long?,
  val synced_at: Long?,
)
