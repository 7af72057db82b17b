/*
 * Holds one account row, with one property per column.
 */
package com.valriza.db

data class Account(
    val id: String,
    val email: String,
    val password_hash: String,
    val salt: String,
    val biometric_enrolled: Long,
    val created_at: Long,
    val last_login_at: Long?,
)
