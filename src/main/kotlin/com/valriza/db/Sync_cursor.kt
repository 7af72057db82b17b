/*
 * Pairs an entity name with the Long value of its last pull.
 */
package com.valriza.db

data class Sync_cursor(
    val entity: String,
    val last_pulled_at: Long,
)
