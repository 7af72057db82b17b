/*
 * Serializable record of a published id, where a missing slug or version decodes to its default.
 */
package org.dortador.project.server

import kotlinx.serialization.Serializable

@Serializable
data class ServerPublished(
    val id: String,
    val slug: String = "",
    val version: Long = 0,
)
