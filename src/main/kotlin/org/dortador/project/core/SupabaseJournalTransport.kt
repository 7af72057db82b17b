package org.dortador.project.core

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Adaptateur de production du [CoreJournalTransport] : pousse et rejoue le
 * journal cloud via Supabase PostgREST.
 */
public class SupabaseJournalTransport(
    private val client: SupabaseClient,
    private val userId: String,
) : CoreJournalTransport {

    public override suspend fun publish(envelopes: List<String>): List<String> {
        if (envelopes.isEmpty()) return emptyList()
        // Envelopes without an event_id are dropped here, so they never appear in the returned
        // list.
        val rows = envelopes.mapNotNull { envelope ->
            val eventId = jsonField(envelope, "event_id") ?: return@mapNotNull null
            buildJsonObject {
                put("id", eventId)
                put("device_id", jsonField(envelope, "device_id") ?: "inconnu")
                put("user_id", jsonField(envelope, "user_id") ?: userId)
                // A missing or non-numeric timestamp is stored as 0.
                put("timestamp_ms", jsonField(envelope, "timestamp_ms")?.toLongOrNull() ?: 0L)
                put("envelope", envelope)
            }
        }
        // If no envelope had an event_id, nothing is sent.
        if (rows.isEmpty()) return emptyList()

        // `ignoreDuplicates = true` → ON CONFLICT (id) DO NOTHING : republier
        // un événement déjà en table ne le duplique pas.
        val accepted = client.from(JOURNAL_TABLE).upsert(rows) {
            onConflict = "id"
            ignoreDuplicates = true
            // With ignoreDuplicates, only the rows actually inserted come back, so already-stored
            // events are left out of the result.
            select()
        }.decodeList<JsonObject>()

        return accepted.mapNotNull(::toGlobalRecord)
    }

    public override suspend fun fetchAfter(after: Long): List<String> =
        client.from(JOURNAL_TABLE).select {
            filter {
                eq("user_id", userId)
                // Strict comparison: `after` is exclusive, so passing the last offset seen replays
                // only newer events.
                gt("global_offset", after)
            }
            order("global_offset", Order.ASCENDING)
        }.decodeList<JsonObject>().mapNotNull(::toGlobalRecord)

    /**
     * Reconstitue un enregistrement global `{"global_offset": N, "envelope": {...}}`
     * à partir d'une ligne de la table ; null si l'un des deux champs manque.
     */
    private fun toGlobalRecord(row: JsonObject): String? {
        val offset = row["global_offset"]?.jsonPrimitive?.long ?: return null
        val envelope = row["envelope"]?.jsonPrimitive?.contentOrNull ?: return null
        // The envelope text is inserted unquoted, so it must already be valid JSON.
        return """{"global_offset":$offset,"envelope":$envelope}"""
    }
}

/**
 * Table du journal cloud : une ligne = un événement, identifié par son `id`
 * (l'`event_id` de l'enveloppe).
 */
private const val JOURNAL_TABLE = "tedd_event"
