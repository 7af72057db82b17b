/*
 * Holds one time block as a title on a day from start_min to end_min, with status, confirmation,
 * deletion and sync stamps.
 */
package com.valriza.db

data class Time_block(
  val id: String,
  val day: String,
  val start_min: Long,
  val end_min: Long,
  val title: String,
  val item_id: String?,
  val status: String,
  val confirmed_at: Long?,
  val created_at: Long,
  val updated_at: Long,
  val is_deleted: Long,
  val deleted_at: Long?,
  val synced_at: Long?,
)
