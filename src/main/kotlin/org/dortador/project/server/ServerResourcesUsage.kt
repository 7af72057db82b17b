/*
 * Serializable record of one skill's resource count and limit; the snake_case property names are
 * the serialized keys.
 */
package org.dortador.project.server

import kotlinx.serialization.Serializable

@Serializable
data class ServerResourcesUsage(
    val skill_id: String,
    val resource_count: Int,
    val resource_limit: Int,
)
