package com.valriza.db

// 资产估值记录：按 asset_id 归属资产
data class Asset_valuation(
    val id: String,
    val asset_id: String,
    val date: String,
    val value_: Long,
    val note: String?,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
