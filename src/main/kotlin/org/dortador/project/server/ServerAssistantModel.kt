/*
 * Serializable assistant model record; only url and name are required, and the other fields take
 * their declared defaults when absent from input.
 */
package org.dortador.project.server

import kotlinx.serialization.Serializable

@Serializable
data class ServerAssistantModel(
    val url: String,
    val name: String,
    val kind: String = "openai",
    val window: Int = 8192,
    val has_key: Boolean = false,
    val updated_at_ms: Long = 0L,
)
