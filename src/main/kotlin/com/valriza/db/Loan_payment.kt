/*
 * Immutable loan payment record, compared and hashed by all twelve constructor properties.
 */
package com.valriza.db

/**
 * Only tx_id, note, deleted_at and synced_at may be null; amount is a Long.
 */
data class Loan_payment (
    val id: String,
    val loan_id: String,
    val amount: Long,
    val date: String,
    val account_id: String,
    val tx_id: String?,
    val note: String?,
    val created_at: Long,
    val updated_at: Long,
    val is_deleted: Long,
    val deleted_at: Long?,
    val synced_at: Long?,
)
