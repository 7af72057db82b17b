/*
 * Contact email, phone and links; any field missing from serialized input takes its empty default.
 */
package org.dortador.project.server

import kotlinx.serialization.Serializable

@Serializable
data class AboutExtras(
    val email: String = "",
    val phone: String = "",
    val links: List<AboutLink> = emptyList(),
)
