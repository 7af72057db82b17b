/*
 * Serializable data holding a string-to-string downloads map and a photo list; both default to
 * empty, so either may be absent when decoding.
 */
package org.dortador.project.server

import kotlinx.serialization.Serializable

@Serializable
data class ServerSite (
    val downloads: Map<String, String> = emptyMap(),
    val photos: List<ServerSitePhoto> = emptyList(),
)
