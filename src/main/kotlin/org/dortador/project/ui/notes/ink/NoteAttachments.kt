package org.dortador.project.ui.notes.ink

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Reader/mutator over the note's attachments JSON array: entries with
 * `"type":"ink"`, `"id"` and `"data"`. Other entries are left untouched here.
 */
object NoteAttachments {
    private val json = Json { ignoreUnknownKeys = true }

    const val MAX_INK_CHARS = 600_000

    /**
     * Null, blank, malformed or non-array input all read as empty, and non-object elements are
     * skipped. In that case withInk keeps no other entries.
     */
    private fun parse(raw: String?): List<JsonObject> =
        raw?.takeIf { it.isNotBlank() }
            ?.let { runCatching { json.parseToJsonElement(it) as? JsonArray }.getOrNull() }
            ?.mapNotNull { it as? JsonObject }
            ?: emptyList()

    /**
     * A JSON null gives null, while an object or array under the key throws.
     */
    private fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

    /** id -> drawing data, for the ink entries only. */
    fun inks(raw: String?): Map<String, String> = parse(raw)
        .filter { it.str("type") == "ink" }
        .mapNotNull { o ->
            val id = o.str("id") ?: return@mapNotNull null
            val data = o.str("data") ?: return@mapNotNull null
            // On duplicate ids, toMap keeps the last entry.
            id to data
        }
        .toMap()

    /** Total length of all ink data in [raw], to check against [MAX_INK_CHARS]. */
    fun inkSize(raw: String?): Int = inks(raw).values.sumOf { it.length }

    /**
     * Returns [raw] with the ink entry [id] replaced by [data], or removed when
     * [data] is null. Other entries ride along untouched; an empty result is
     * returned as null rather than an empty array.
     */
    fun withInk(raw: String?, id: String, data: String?): String? {
        // This matches on id alone, so an entry of any type with this id is also removed.
        val others = parse(raw).filterNot { it.str("id") == id }
        val all = if (data == null) others
        else others + buildJsonObject {
            put("id", id)
            put("type", "ink")
            put("data", data)
        }
        return if (all.isEmpty()) null else JsonArray(all).toString()
    }

    /**
     * Ids of ink drawings in [raw] that [body] does not reference as
     * `(ink:<id>)`. Empty when every drawing is referenced.
     */
    fun orphanInks(raw: String?, body: String): Set<String> =
        inks(raw).keys.filterTo(LinkedHashSet()) { id -> !body.contains("(ink:$id)") }
}
