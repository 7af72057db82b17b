/*
 * Round-trips a Note row through WireCodec, built with two id-mapping lambdas, and checks that the
 * decoded payload equals the original. It also checks the wire form's parent_id and is_pinned
 * values, and that updatedAt comes back from the hlc field. A second test asserts that every
 * EntityKind's tableName has an entry in SyncRegistry.fields.
 */
package org.dortador.project.sync

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class WireCodecTest {

    @Test
    fun aLocalRowComesBackUnchangedFromItsWireForm() {
        val serverToLocal = mutableMapOf<String, String>()
        // A UUID local id is only lowercased; any other id is derived and remembered under its
        // server form, so the second lambda can map it back, and unknown server ids pass through
        // unchanged.
        val codec = WireCodec(
            { local -> if (ServerIds.isUuid(local)) local.lowercase() else ServerIds.derive(local).also { serverToLocal[it] = local } },
            { server -> serverToLocal[server] ?: server },
        )
        val payload = mapOf(
            "parent_kind" to "Project", "parent_id" to "proj-1", "title" to "Idées", "body" to "…",
            "color" to null, "is_pinned" to 1L, "is_favorite" to 0L, "tags" to "a, b", "attachments" to null,
            "order_index" to -5L, "created_at" to 123L,
        )
        val row = RemoteRow("n1", 1_000L, false, null, payload)

        val wire = codec.encode(EntityKind.Note, row)
        // The local parent id "proj-1" goes out as its derived server id.
        assertEquals(JsonPrimitive(ServerIds.derive("proj-1")), wire["parent_id"])
        // The 1L stored locally for is_pinned goes out as JSON true, and decode must turn it back
        // into 1L for the payload to match.
        assertEquals(JsonPrimitive(true), wire["is_pinned"])
        val back = codec.decode(EntityKind.Note, "n1", buildJsonObject {
            put("fields", wire)
            // The hlc is updatedAt shifted left by HLC_COUNTER_BITS with a zero counter, so decode
            // recovers 1,000 as updatedAt.
            put("hlc", 1_000L shl WireCodec.HLC_COUNTER_BITS)
        }.jsonObject)

        assertEquals(payload, back.payload)
        assertEquals(1_000L, back.updatedAt)
        assertEquals(false, back.isDeleted)
    }

    @Test
    fun everyKindNamesATableWhoseColumnsTheRegistryLists() {
        // Listing the missing table names, rather than asserting a boolean, makes a failure name
        // each table the registry lacks.
        assertEquals(emptyList<String>(), EntityKind.entries.map { it.tableName }.filter { it !in SyncRegistry.fields })
    }
}
