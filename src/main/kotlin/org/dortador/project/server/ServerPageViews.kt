/*
 * Serializable pairing of a path with its view count.
 */
package org.dortador.project.server

import kotlinx.serialization.Serializable

@Serializable
data class ServerPageViews(val path: String, val views: Long)
