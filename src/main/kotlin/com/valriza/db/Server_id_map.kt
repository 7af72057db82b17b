package com.valriza.db

/**
 * Maps a server-side id to the local id.
 */
public data class Server_id_map(
  public val server_id: String,
  public val local_id: String,
)
