/*
 * Immutable loan record with Long principal and interest, string dates, and optional account_id
 * and tx_id.
 */
package com.valriza.db

/**
 * As a data class, equality and copy cover all eighteen constructor fields.
 */
data class Loan(
    val id: String,
    val direction: String,
    val counterparty: String,
    val principal: Long,
    val interest: Long,
    val currency: String,
    val date: String,
    val due_date: String?,
    val note: String?,
    val account_id: String?,
    val tx_id: String?,
    val status: String,
    val order_index: Long,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?
)
