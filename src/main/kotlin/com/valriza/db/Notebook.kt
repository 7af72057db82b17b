/*
 * Holds one notebook row; only parent_id, deleted_at and synced_at may be null, and is_deleted is
 * a Long.
 */
package com.valriza.db

public data class Notebook(
  public val id: String,
  public val name: String,
  public val icon: String,
  public val color: String,
  public val parent_id: String?,
  public val order_index: Long,
  public val created_at: Long,
  public val updated_at: Long,
  public val is_deleted: Long,
  public val deleted_at: Long?,
  public val synced_at: Long?,
)
