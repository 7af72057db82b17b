/*
 * Serializable signed URL; when method or expires_in is missing, they default to PUT and zero.
 */
package org.dortador.project.server

import kotlinx.serialization.Serializable

@Serializable
data class ServerSignedUrl(val url: String, val method: String = "PUT", val expires_in: Long = 0)
