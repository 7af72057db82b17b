/*
 * Carries user and device ids through kotlinx serialization; a missing email decodes as null and a
 * missing role as "user".
 */
package org.dortador.project.server

import kotlinx.serialization.Serializable

@Serializable
data class ServerMe(
    val user_id: String,
    val device_id: String,
    val email: String? = null,
    val role: String = "user",
)
