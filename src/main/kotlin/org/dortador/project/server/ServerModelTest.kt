/*
 * Serializable result of a test: a required ok flag plus latency, answer and code, which default
 * to null and so may be omitted when decoding.
 */
package org.dortador.project.server

import kotlinx.serialization.Serializable

@Serializable
data class ServerModelTest(
    val ok: Boolean,
    val latency_ms: Long? = null,
    val answer: String? = null,
    val code: String? = null,
)
