package com.valriza.db

// AI 助理会话；消息走 assistant_message
data class Assistant_conversation(
    val id: String,
    val skill_id: String,
    val title: String?,
    val created_at: Long,
    val last_message_at: Long?,
    val push_error: String?,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
