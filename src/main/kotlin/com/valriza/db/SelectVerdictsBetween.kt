/*
 * Holds one query result row pairing a verdict with a Long n.
 */
package com.valriza.db

public data class SelectVerdictsBetween(
  public val verdict: String,
  public val n: Long,
)
