/*
 * Serializable set of home-page text fields and a point list; each defaults to empty, so input
 * that lacks a key still decodes.
 */
package org.dortador.project.server

import kotlinx.serialization.Serializable

@Serializable
data class HomeExtras(
    val app_lead: String = "",
    val app_points: List<String> = emptyList(),
    val cta_title: String = "",
    val cta_body: String = "",
    val cta_button: String = "",
)
