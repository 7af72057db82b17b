package com.valriza.db

/**
 * A category for transactions.
 * @property order_index sort position in the category list.
 * @property deleted_at time of deletion, if deleted.
 * @property synced_at time of the last sync, if any.
 */
public data class Finance_category(
  public val id: String,
  public val name: String,
  public val type: String,
  public val icon: String,
  public val color: String,
  public val is_default: Long,
  public val order_index: Long,
  public val created_at: Long,
  public val updated_at: Long,
  public val is_deleted: Long,
  public val deleted_at: Long?,
  public val synced_at: Long?
)
