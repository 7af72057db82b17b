package org.dortador.project.server

import kotlinx.serialization.Serializable

/**
 * An account record as returned by the server.
 * Wire model, so snake_case field names.
 */
@Serializable
data class ServerAccount(
    val id: String,
    val email: String,
    val role: String,
    val created_at_ms: Long,
    val devices: Long,
    val last_seen_ms: Long? = null,
    val storage_used_bytes: Long,
    val storage_limit_bytes: Long,
)
