/*
 * One labelled URL; either field missing from serialized input becomes an empty string.
 */
package org.dortador.project.server

import kotlinx.serialization.Serializable

@Serializable
data class AboutLink(
    val label: String = "",
    val url: String = "",
)
