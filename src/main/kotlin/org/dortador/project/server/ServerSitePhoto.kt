package org.dortador.project.server

import kotlinx.serialization.Serializable

/**
 * A site photo descriptor: its slot, content type, size and last update time.
 */
@Serializable
data class ServerSitePhoto(
    val slot: Int,
    val content_type: String = "",
    val size_bytes: Long = 0,
    val updated_at_ms: Long = 0,
)
