package org.dortador.project.server

import kotlinx.serialization.Serializable

/**
 * The token pair the server answers to login, signup and refresh.
 * Wire model, so snake_case field names; [expires_in] is in seconds.
 */
@Serializable
data class ServerTokens(
    val access_token: String,
    val refresh_token: String,
    val expires_in: Long,
    val user_id: String,
    val role: String = ServerRole.USER,
)
