package org.dortador.project.sync

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Translates between the local row shape (flat, Long booleans, local ids) and the typed wire
 * JSON per the registry. [toServerId]/[toLocalId] map the ids held by id-valued columns from
 * local to server form on egress and back again on ingress.
 */
class WireCodec(
    private val toServerId: (String) -> String,
    private val toLocalId: (String) -> String,
) {
    private val json = Json

    /** The local column/payload key carrying a wire field's value (usually the same name). */
    private fun localKey(entity: String, f: WireField): String = when {
        // A text position is held locally under order_index.
        f.name == "position" && f.type == WireType.Text -> "order_index"
        // finance_account.opening_balance (server column) maps to the local `balance` key.
        entity == "finance_account" && f.name == "opening_balance" -> "balance"
        else -> f.name
    }

    /** Wire JSON object for the entity fields present in [row] (a local payload). */
    fun encode(entity: EntityKind, row: org.dortador.project.sync.RemoteRow): JsonObject {
        val name = entity.serverName
        // getValue throws if the registry has no fields for this server name.
        val fields = SyncRegistry.fields.getValue(name)
        val obj = buildJsonObject {
            for (f in fields) {
                val key = localKey(name, f)
                // Keys absent from the payload are left off the wire, while a key present with a
                // null value goes through toWire's null handling.
                if (!row.payload.containsKey(key)) continue
                // A text position is a number locally but a rank on the wire:
                // convert here, reverse in fromWire.
                val value = if (f.name == "position" && f.type == WireType.Text) {
                    // A missing or non-numeric position is sent as the rank for 0.
                    JsonPrimitive(Positions.encode(row.payload[key].asLong() ?: 0L))
                } else {
                    f.toWire(row.payload[key], row)
                }
                put(f.name, value)
            }
        }
        return obj
    }

    private fun Any?.asLong(): Long? = when (this) {
        is Number -> toLong()
        is Boolean -> if (this) 1L else 0L
        is String -> toLongOrNull()
        else -> null
    }

    private fun org.dortador.project.sync.WireField.toWire(v: Any?, row: org.dortador.project.sync.RemoteRow): JsonElement = when {
        v == null -> when {
            nullable -> JsonNull
            // A missing value of a non-null column gets a harmless zero value.
            else -> when (type) {
                WireType.Text -> JsonPrimitive("")
                WireType.Int -> JsonPrimitive(0L)
                WireType.Bool -> JsonPrimitive(false)
                // A non-null instant with no value falls back to the row's own update time.
                WireType.Instant -> JsonPrimitive(row.updatedAt)
                // Date and Uuid have no zero value, so they go out as JSON null.
                WireType.Date -> JsonNull
                WireType.Json -> JsonArray(emptyList())
                WireType.Uuid -> JsonNull
            }
        }
        else -> when (type) {
            WireType.Text, WireType.Date -> JsonPrimitive(v.toString())
            WireType.Int, WireType.Instant -> v.asLong()?.let { JsonPrimitive(it) } ?: JsonNull
            // Any string other than exactly "true" is false.
            WireType.Bool -> JsonPrimitive(
                when (v) {
                    is Boolean -> v
                    is Number -> v.toLong() != 0L
                    else -> v.toString() == "true"
                }
            )
            WireType.Json -> jsonValue(v.toString())
            // A UUID value is an id: map it to the server's id form.
            WireType.Uuid -> JsonPrimitive(toServerId(v.toString()))
        }
    }

    /** A local TEXT value as wire JSON: stored JSON passes through, CSV gets split, else a lone element. */
    private fun jsonValue(text: String): JsonElement {
        val t = text.trim()
        // Blank text becomes an empty array, the same as a missing non-null Json value.
        if (t.isEmpty()) return JsonArray(emptyList())
        if (t.startsWith("[") || t.startsWith("{")) {
            // A bracketed text that fails to parse falls through to the comma split below.
            runCatching { return json.parseToJsonElement(t) }
        }
        // For example, "a, b,,c" becomes ["a","b","c"], with empty pieces dropped.
        val items = t.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { JsonPrimitive(it) }
        return JsonArray(items)
    }

    /** Ingress: a server change envelope into a row the sync engine merges. */
    fun decode(entity: EntityKind, localId: String, change: JsonObject): org.dortador.project.sync.RemoteRow {
        val name = entity.serverName
        val fields = SyncRegistry.fields.getValue(name)
        val values = change["fields"]?.jsonObject ?: JsonObject(emptyMap())
        // Unlike encode, every registry field gets a key here, and absent or null fields decode to
        // null.
        val payload = fields.associate { localKey(name, it) to fromWire(it, values[it.name], name) }
        // The row time is the hlc's time, or the deletion time for a later tombstone.
        val deletedAt = (change["deleted_at"] as? JsonPrimitive)?.longOrNull
        // The hlc packs physical ms above a logical counter; the merge order uses the ms part.
        val hlc = (change["hlc"] as? JsonPrimitive)?.longOrNull ?: 0L
        // Drops the low 16 counter bits. For example, hlc 65539 (1 shl 16, plus 3) gives 1 ms with
        // counter 3.
        val hlcMs = hlc shr HLC_COUNTER_BITS
        // A missing hlc counts as 0, so a tombstone's deleted_at alone can set the row time, and a
        // later deletion outranks the hlc time.
        val rowMs = maxOf(hlcMs, deletedAt ?: 0L)
        // The server's version counter, stored on the row; it does not feed merge order.
        val version = (change["version"] as? JsonPrimitive)?.longOrNull
        return org.dortador.project.sync.RemoteRow(localId, rowMs, deletedAt != null, deletedAt, payload, version)
    }

    private fun fromWire(f: WireField, el: JsonElement?, entity: String): Any? {
        if (el == null || el is JsonNull) return null
        // Reverse of the position conversion in encode.
        if (f.name == "position" && f.type == WireType.Text) {
            return Positions.decode((el as? JsonPrimitive)?.contentOrNull)
        }
        return when (f.type) {
            WireType.Uuid -> (el as? JsonPrimitive)?.contentOrNull?.let { toLocalId(it) }   // id: map the server id back to local
            WireType.Int, WireType.Instant -> (el as? JsonPrimitive)?.longOrNull
            // Tags of note and skill are comma-joined TEXT locally, but the wire carries a JSON array.
            WireType.Json -> when {
                el is JsonPrimitive && el.isString -> el.content
                // Joined with ", " so that jsonValue's comma split and trim on egress give back
                // the same items.
                textList(entity, f) && el is JsonArray -> el.joinToString(", ") { (it as? JsonPrimitive)?.contentOrNull ?: it.toString() }
                else -> el.toString()
            }
            WireType.Text -> (el as? JsonPrimitive)?.contentOrNull
            // Back to the local Long form of 1 or 0, and a non-boolean primitive gives null.
            WireType.Bool -> (el as? JsonPrimitive)?.booleanOrNull?.let { if (it) 1L else 0L }
            WireType.Date -> (el as? JsonPrimitive)?.contentOrNull
        }
    }

    /** A JSON-array field that the local store holds as comma-joined TEXT. */
    private fun textList(entity: String, f: WireField): Boolean =
        f.name == "tags" && entity in setOf("note", "skill")

    companion object {
        /** Bits of the logical counter in an hlc value. */
        const val HLC_COUNTER_BITS = 16
    }
}
