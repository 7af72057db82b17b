/*
 * Serializable pair of counts; both default to zero, so any field missing from input decodes as 0.
 */
package org.dortador.project.server

import kotlinx.serialization.Serializable

@Serializable
data class ServerExamples(
    val count: Int = 0,
    val skipped: Int = 0,
)
