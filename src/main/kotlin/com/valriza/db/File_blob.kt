package com.valriza.db

/** Stored bytes of a kept file. */
public data class File_blob(
  public val id: String,
  public val bytes: ByteArray,
  public val kept_at: Long
)
