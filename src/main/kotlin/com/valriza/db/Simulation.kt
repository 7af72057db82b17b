/*
 * Holds one simulation record as immutable values, with equals, hashCode, copy and toString
 * generated from all nine constructor fields.
 */
package com.valriza.db

/**
 * Equality compares every field, so records differing only in synced_at are unequal.
 */
data class Simulation (
    val id: String,                      // 主键
    val name: String,                    // 名称
    val note: String?,                   // 备注
    val order_index: Long,               // 排序号
    val created_at: Long,                // 创建时间（时间戳）
    val updated_at: Long,                // 最后修改时间（时间戳）
    val is_deleted: Long,                // 逻辑删除标记
    val deleted_at: Long?,               // 删除时间（可为空）
    val synced_at: Long?                 // 最后同步时间（可为空）
)
