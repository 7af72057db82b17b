/*
 * One app_preference row, a key and its string value, as built by selectAll().
 */
package com.valriza.db

public data class App_preference(
  public val key: String,
  public val pref_value: String,
)
