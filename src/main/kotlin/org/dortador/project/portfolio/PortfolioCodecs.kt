/*
 * Converts lists of piece links and images to and from JSON text through one shared lenient Json
 * instance. Decoding turns null, blank or unparseable input into an empty list. Encoding drops
 * entries whose url is blank.
 */
package org.dortador.project.portfolio

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object PortfolioCodecs {

    /**
     * Unknown keys are skipped, so JSON carrying extra fields still decodes.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    fun decodeLinks(raw: String?): List<PieceLink> = decode(raw, ListSerializer(PieceLink.serializer()))

    fun decodeImages(raw: String?): List<PieceImage> = decode(raw, ListSerializer(PieceImage.serializer()))

    /**
     * If no link has a non-blank url, the result is null rather than an encoded empty array;
     * encodeImages does the same for images.
     */
    fun encodeLinks(links: List<PieceLink>): String? =
        links.filter { it.url.isNotBlank() }.takeIf { it.isNotEmpty() }
            ?.let { json.encodeToString(ListSerializer(PieceLink.serializer()), it) }

    fun encodeImages(images: List<PieceImage>): String? =
        images.filter { it.url.isNotBlank() }.takeIf { it.isNotEmpty() }
            ?.let { json.encodeToString(ListSerializer(PieceImage.serializer()), it) }

    private fun <T> decode(raw: String?, serializer: KSerializer<List<T>>): List<T> {
        if (raw.isNullOrBlank()) return emptyList()
        // A parse failure returns an empty list instead of throwing, so callers get the same
        // result for malformed text as for missing text.
        return runCatching { json.decodeFromString(serializer, raw) }.getOrElse { emptyList() }
    }
}
