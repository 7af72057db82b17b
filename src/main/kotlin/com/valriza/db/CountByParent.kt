/*
 * Pairs a total count with an optional done count.
 */
package com.valriza.db

/**
 * The done count is nullable, so it can be absent rather than zero.
 */
data class CountByParent(
    val total: Long,
    val done: Long?,
)
