/*
 * Holds a single string id as a kotlinx-serializable value with structural equality.
 */
package org.dortador.project.server

import kotlinx.serialization.Serializable

@Serializable
data class ServerImageId(val id: String)
