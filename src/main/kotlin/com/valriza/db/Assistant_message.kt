package com.valriza.db

// AI 助理消息：按 conversation_id 归属会话
data class Assistant_message(
    val id: String,
    val conversation_id: String,
    val role: String,
    val content: String,
    val sources: String?,
    val status: String,
    val error_code: String?,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
