/*
 * Pairs a conversation_id with content and created_at as read-only values.
 */
package com.valriza.db

data class SelectLastAnswers(
    val conversation_id: String,
    val content: String,
    val created_at: Long
)
