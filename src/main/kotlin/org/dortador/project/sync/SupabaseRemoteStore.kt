package org.dortador.project.sync

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Count
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.realtime.Realtime
import io.ktor.client.plugins.HttpTimeout
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlin.coroutines.cancellation.CancellationException

/**
 * The real [RemoteStore] — uses supabase-kt PostgREST. Pull-then-upsert only.
 *
 * INCREMENTAL CURSOR: we page on `received_seq` rather than `updated_at`, and fall back to an
 * `updated_at` cursor only when the `received_seq` query fails with an error that mentions
 * that column.
 */
class SupabaseRemoteStore(private val client: SupabaseClient) : RemoteStore {

    companion object {
        @OptIn(SupabaseInternal::class)
        fun createClient(url: String, anonKey: String): SupabaseClient = createSupabaseClient(
            supabaseUrl = url,
            supabaseKey = anonKey,
        ) {
            install(Postgrest)
            install(Auth)
            install(Realtime)
            httpConfig {
                install(HttpTimeout) {
                    requestTimeoutMillis = 45_000
                    connectTimeoutMillis = 15_000
                    socketTimeoutMillis = 45_000
                }
            }
        }

        /** Rows fetched per page in [pull]. */
        const val PULL_PAGE = 1_000

        /** Metadata columns kept out of the payload map in both directions. */
        private val META_COLUMNS = setOf("id", "updated_at", "is_deleted", "deleted_at", "synced_at", "received_seq")
    }

    override val pullPageSize: Int
        get() = PULL_PAGE

    override suspend fun pull(entity: EntityKind, since: Long): List<RemoteRow> {
        // A cursor this large looks like an epoch-ms updated_at value rather than a
        // received_seq; start again from 0.
        val safeSince = if (since > 100_000_000_000L) 0L else since
        // Monotonic-cursor page: page on received_seq.
        // FALLBACK: if the received_seq query fails because of that column, page on
        // updated_at with the original cursor instead.
        val rows: List<JsonObject> = try {
            client.from(entity.tableName).select {
                filter {
                    gt("received_seq", safeSince)
                }
                order("received_seq", Order.ASCENDING)
                limit(count = PULL_PAGE.toLong())
            }.decodeList<JsonObject>()
        } catch (e: Exception) {
            // Cancellation is rethrown before the fallback check so a cancelled coroutine never
            // triggers the second query.
            if (e is CancellationException) throw e
            // Only errors mentioning received_seq fall back — anything else is rethrown.
            if (e.message?.contains("received_seq") != true) throw e
            client.from(entity.tableName).select {
                filter {
                    // Pages on updated_at with the caller's original since, not safeSince, and
                    // sets no limit, so this path can return more than PULL_PAGE rows in one call.
                    gt("updated_at", since)
                }
                order("updated_at", Order.ASCENDING)
            }.decodeList<JsonObject>()
        }
        return rows.map { it.toRemoteRow() }
    }

    override suspend fun push(entity: EntityKind, rows: List<RemoteRow>) {
        // An empty batch makes no request.
        if (rows.isEmpty()) return
        client.from(entity.tableName).upsert(rows.map { it.toJsonObject() })
    }

    override suspend fun count(entity: EntityKind): Long? =
        // Head request with an exact count: no rows are fetched, only the count.
        client.from(entity.tableName).select {
            head = true
            count(Count.EXACT)
        }.countOrNull()

    /**
     * Connectivity probe — a query that matches no rows; the payload is ignored.
     */
    suspend fun ping() {
        client.from(EntityKind.Organization.tableName).select {
            filter {
                // No row can exceed Long.MAX_VALUE, so a normal return only shows the request
                // succeeded; failures propagate to the caller.
                gt("updated_at", Long.MAX_VALUE)
            }
        }.decodeList<JsonObject>()
    }

    /* ---------- wire ↔ RemoteRow conversion ----------------------------------------- */

    private fun JsonObject.toRemoteRow(): RemoteRow {
        val id = (this["id"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        // A missing or non-integer updated_at becomes 0.
        val updatedAt = (this["updated_at"] as? JsonPrimitive)?.longOrNull ?: 0L
        // Only exactly 1 counts as deleted; any other number or a non-boolean string reads as
        // false.
        val isDeleted = (this["is_deleted"] as? JsonPrimitive)?.let {
            // Accept either a JSON boolean or a 0/1 number.
            it.booleanOrNull ?: (it.longOrNull == 1L)
        } ?: false
        val deletedAt = (this["deleted_at"] as? JsonPrimitive)?.longOrNull
        val receivedSeq = (this["received_seq"] as? JsonPrimitive)?.longOrNull
        val payload = buildMap {
            for ((k, v) in this@toRemoteRow) {
                // received_seq is kept out of the payload here but is still read into its own
                // field.
                if (k !in META_COLUMNS) put(k, v.toKotlinValue())
            }
        }
        return RemoteRow(id, updatedAt, isDeleted, deletedAt, payload, receivedSeq)
    }

    private fun RemoteRow.toJsonObject(): JsonObject = buildJsonObject {
        put("id", id)
        put("updated_at", updatedAt)
        // Sent as a 0/1 number, which toRemoteRow reads back the same way.
        put("is_deleted", if (isDeleted) 1L else 0L)
        // The key is always present, as an explicit null when there is no deletedAt.
        if (deletedAt != null) put("deleted_at", deletedAt) else put("deleted_at", JsonNull)
        // Meta columns (received_seq among them) are never pushed from the payload.
        for ((k, v) in payload) if (k !in META_COLUMNS) put(k, v.toJsonElement())
    }

    /**
     * JSON -> plain Kotlin value: null for JSON null, Boolean, Long or String for other
     * primitives. Anything non-scalar (arrays, nested objects) comes back as its JSON string.
     */
    private fun kotlinx.serialization.json.JsonElement.toKotlinValue(): Any? = when (this) {
        is JsonNull -> null
        is JsonPrimitive -> when {
            // A quoted value such as "true" or "42" stays a String; for unquoted content a
            // decimal such as 1.5 fails longOrNull and comes back as the String "1.5".
            isString -> content
            booleanOrNull != null -> boolean
            longOrNull != null -> long
            else -> contentOrNull
        }
        else -> toString()
    }

    /**
     * Int is widened to Long before the generic Number branch, which would otherwise send 3 as
     * 3.0; Short, Float and Double still go out as a Double.
     */
    private fun Any?.toJsonElement(): JsonElement = when (this) {
        null -> JsonNull
        is Boolean -> JsonPrimitive(this)
        is Long -> JsonPrimitive(this)
        is Int -> JsonPrimitive(this.toLong())
        is Number -> JsonPrimitive(this.toDouble())
        is String -> JsonPrimitive(this)
        else -> JsonPrimitive(this.toString())
    }
}
