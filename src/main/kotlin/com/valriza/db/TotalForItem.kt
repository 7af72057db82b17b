/*
 * Pairs two Long values, n and total, as one immutable result.
 */
package com.valriza.db

data class TotalForItem(
    val n: Long,
    val total: Long
)
