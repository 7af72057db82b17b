/*
 * Holds one publication decoded with kotlinx.serialization, where fields absent from the JSON take
 * their defaults and two derived flags classify it from raw strings.
 */
package org.dortador.project.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** One publication as received from the server. A [source_kind] of "page" marks a page. */
@Serializable
data class ServerPublication(
    val id: String,
    val source_kind: String,
    val source_id: String,
    val slug: String,
    val title: String,
    val status: String,
    val published_at_ms: Long,
    val lang: String = "fr",
    val translation_key: String = "",
    val content: JsonObject? = null,
    val role: String? = null,
    val example: Boolean = false,
    val series: ServerSeries? = null,
    val featured: Boolean = false,
    val featured_rank: Long? = null,
) {
    /**
     * The comparison is exact, so any other casing yields false.
     */
    val isPage: Boolean get() = source_kind == "page"
    /**
     * True only for exactly "published"; any other status, even an unknown one, counts as offline.
     */
    val online: Boolean get() = status == "published"
}
