/*
 * Serializable record pairing a platform name with its device count, held as a Long.
 */
package org.dortador.project.server

import kotlinx.serialization.Serializable

@Serializable
data class ServerPlatformCount(
    val platform: String,
    val devices: Long,
)
