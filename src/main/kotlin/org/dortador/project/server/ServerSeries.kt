/*
 * Serializable record holding a series key, a title and an integer episode number.
 */
package org.dortador.project.server

import kotlinx.serialization.Serializable

@Serializable
data class ServerSeries(val key: String, val title: String, val episode: Int)
