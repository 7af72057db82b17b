package tedd.standin

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

private const val SERVER_DEVICE = "server"
private const val CONVERSATIONS_PER_SKILL = 200
private const val SIGNED_TTL_MS = 15 * 60_000L
private val UUID_RE = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
private val ENTITY_RE = Regex("^[a-z][a-z0-9_]{0,63}$")

/** The next change sequence number (global, increasing). */
private fun Server.nextSeq(): Long = seq.incrementAndGet()

fun Server.row(userId: String, entity: String, id: String): Row? =
    store.one("SELECT * FROM rows WHERE user_id = ? AND entity = ? AND id = ?", userId, entity, id)

fun Row.fieldsObject(): JsonObject = json.parseToJsonElement(s("fields")).jsonObject

private fun Server.writeRow(userId: String, entity: String, id: String, fields: JsonObject, hlc: Long, deletedAt: Long?, device: String) {
    val version = (row(userId, entity, id)?.l("version") ?: 0L) + 1
    store.exec(
        """INSERT INTO rows (user_id, entity, id, fields, hlc, deleted_at, version, seq, device_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
           ON CONFLICT (user_id, entity, id) DO UPDATE SET fields = excluded.fields, hlc = excluded.hlc,
             deleted_at = excluded.deleted_at, version = excluded.version, seq = excluded.seq, device_id = excluded.device_id""",
        userId, entity, id, fields.toString(), hlc, deletedAt, version, nextSeq(), device,
    )
}

/** A change made by the stand-in itself (index status, assistant messages): every device pulls it. */
fun Server.serverWrite(userId: String, entity: String, id: String, change: (JsonObject) -> JsonObject) = store.tx {
    val old = row(userId, entity, id)
    val hlc = maxOf(now() shl 16, (old?.l("hlc") ?: 0L) + 1)
    writeRow(userId, entity, id, change(old?.fieldsObject() ?: JsonObject(emptyMap())), hlc, old?.ln("deleted_at"), SERVER_DEVICE)
}

/** Live rows of an entity whose JSON field [key] equals [value]. */
fun Server.liveRows(userId: String, entity: String, key: String, value: String): List<Row> = store.query(
    "SELECT * FROM rows WHERE user_id = ? AND entity = ? AND deleted_at IS NULL AND json_extract(fields, ?) = ?",
    userId, entity, "$.$key", value,
)

private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

/** Applies one mutation; returns (result, reason). */
private fun Server.apply(me: Caller, m: JsonObject, reindex: MutableSet<String>): Pair<String, String?> {
    val entity = m.str("entity") ?: ""
    val id = m.str("id")?.lowercase() ?: ""
    val hlc = m.long("hlc")
    val op = m.str("op")
    if (!ENTITY_RE.matches(entity)) return "rejected" to "unknown_entity"
    if (!UUID_RE.matches(id) || hlc == null || op !in setOf("upsert", "delete", "restore")) return "rejected" to "invalid"
    val old = row(me.userId, entity, id)
    if (old == null && op != "upsert") return "rejected" to "not_found"
    if (old != null && old.l("hlc") > hlc) return "stale" to null
    when (op) {
        "upsert" -> {
            val fields = m["fields"] as? JsonObject ?: return "rejected" to "invalid"
            if (old == null) quotaRefusal(me.userId, entity, fields)?.let { return "rejected" to it }
            val merged = JsonObject((old?.fieldsObject() ?: JsonObject(emptyMap())) + fields)
            writeRow(me.userId, entity, id, merged, hlc, old?.ln("deleted_at"), me.deviceId)
            if (entity == "skill_resource" && needsIndex(old, merged)) reindex += id
        }
        "delete" -> writeRow(me.userId, entity, id, old!!.fieldsObject(), hlc, hlc shr 16, me.deviceId)
        "restore" -> writeRow(me.userId, entity, id, old!!.fieldsObject(), hlc, null, me.deviceId)
    }
    return "applied" to null
}

private fun needsIndex(old: Row?, merged: JsonObject): Boolean {
    if (merged.str("index_status") != "ready") return true
    val before = old?.fieldsObject() ?: return true
    return listOf("title", "body", "url").any { before[it] != merged[it] }
}

/** Why a new row is refused for the account's limits, or null. */
private fun Server.quotaRefusal(userId: String, entity: String, fields: JsonObject): String? = when (entity) {
    "attachment" -> {
        val limit = store.long("SELECT storage_limit FROM users WHERE id = ?", userId)
        val used = store.long(
            "SELECT COALESCE(SUM(json_extract(fields, '$.size_bytes')), 0) FROM rows WHERE user_id = ? AND entity = 'attachment' AND deleted_at IS NULL",
            userId,
        )
        if (used + (fields.long("size_bytes") ?: 0L) > limit) "quota_exceeded" else null
    }
    "skill_resource" -> fields.str("skill_id")?.let { skill ->
        if (liveRows(userId, "skill_resource", "skill_id", skill).size >= settings.resourceLimit) "quota_exceeded" else null
    }
    "assistant_conversation" -> fields.str("skill_id")?.let { skill ->
        if (liveRows(userId, "assistant_conversation", "skill_id", skill).size >= CONVERSATIONS_PER_SKILL) "quota_exceeded" else null
    }
    else -> null
}

fun Route.syncRoutes(server: Server) = with(server) {
    endpoint(HttpMethod.Post, "/v1/sync/push") { call ->
        val me = caller(call)
        val mutations = call.bodyObject()["mutations"] as? JsonArray
            ?: throw ApiError(HttpStatusCode.BadRequest, "invalid", "Liste « mutations » manquante.")
        val reindex = mutableSetOf<String>()
        var applied = 0
        val acks = store.tx {
            buildJsonArray {
                for (el in mutations) {
                    val m = el as? JsonObject ?: continue
                    val (result, reason) = apply(me, m, reindex)
                    if (result == "applied") applied++
                    add(buildJsonObject {
                        put("mutation_id", m.str("mutation_id")); put("result", result)
                        if (reason != null) put("reason", reason)
                    })
                }
            }
        }
        call.reply(buildJsonObject { put("acks", acks) })
        if (applied > 0) ring(me.userId, exceptDevice = me.deviceId)
        if (reindex.isNotEmpty()) {
            reindex.forEach { indexResource(me.userId, it) }
            ring(me.userId)
        }
    }

    endpoint(HttpMethod.Get, "/v1/sync/pull") { call ->
        val me = caller(call)
        val after = call.request.queryParameters["after"]?.toLongOrNull() ?: 0L
        val limit = (call.request.queryParameters["limit"]?.toIntOrNull() ?: 1000).coerceIn(1, 1000)
        if (after > seq.get()) throw ApiError(HttpStatusCode.Conflict, "resync_required", "Le curseur dépasse le journal du serveur.")
        val scanned = store.query(
            "SELECT * FROM rows WHERE user_id = ? AND seq > ? ORDER BY seq LIMIT ?", me.userId, after, limit + 1,
        )
        val page = scanned.take(limit)
        call.reply(buildJsonObject {
            put("changes", buildJsonArray {
                for (r in page) {
                    if (r.s("device_id") == me.deviceId) continue
                    add(buildJsonObject {
                        put("entity", r.s("entity")); put("id", r.s("id")); put("fields", r.fieldsObject())
                        put("hlc", r.l("hlc")); r.ln("deleted_at")?.let { put("deleted_at", it) }
                        put("version", r.l("version"))
                    })
                }
            })
            put("next_cursor", page.lastOrNull()?.l("seq") ?: after)
            put("has_more", scanned.size > limit)
        })
    }

    // ── Files: signed URLs on this same server ────────────────────────────
    endpoint(HttpMethod.Post, "/v1/files/{id}/upload-url") { call ->
        val me = caller(call)
        val id = call.param("id").lowercase()
        store.tx {
            val f = store.one("SELECT user_id, status FROM files WHERE id = ?", id)
            if (f != null && f.s("user_id") != me.userId) throw ApiError(HttpStatusCode.Conflict, "duplicate", "Identifiant de fichier déjà pris.")
            if (f?.s("status") == "uploaded") throw ApiError(HttpStatusCode.Conflict, "already_uploaded", "Fichier déjà déposé.")
            if (f == null) store.exec(
                "INSERT INTO files (id, user_id, content_type, size, status, created_at) VALUES (?, ?, '', 0, 'pending', ?)", id, me.userId, now(),
            )
        }
        val exp = now() + SIGNED_TTL_MS
        call.reply(buildJsonObject {
            put("url", "${call.selfBase()}/v1/blobs/$id?op=put&exp=$exp&sig=${sign("put", id, exp)}")
            put("method", "PUT"); put("expires_in", SIGNED_TTL_MS / 1000)
        })
    }

    endpoint(HttpMethod.Put, "/v1/blobs/{id}") { call ->
        val id = call.param("id")
        checkSigned("put", id, call.request.queryParameters["exp"]?.toLongOrNull(), call.request.queryParameters["sig"])
        val f = store.one("SELECT status FROM files WHERE id = ?", id) ?: notFound()
        if (f.s("status") == "uploaded") throw ApiError(HttpStatusCode.Conflict, "already_uploaded", "Fichier déjà déposé.")
        val bytes = call.receive<ByteArray>()
        store.blob("file-$id").writeBytes(bytes)
        store.exec("UPDATE files SET content_type = ?, size = ? WHERE id = ?", call.request.contentType().toString(), bytes.size.toLong(), id)
        call.ok()
    }

    endpoint(HttpMethod.Post, "/v1/files/{id}/complete") { call ->
        val me = caller(call)
        val id = call.param("id").lowercase()
        store.tx {
            val f = store.one("SELECT * FROM files WHERE id = ? AND user_id = ?", id, me.userId) ?: notFound("Fichier inconnu.")
            if (f.s("status") == "uploaded") throw ApiError(HttpStatusCode.Conflict, "already_uploaded", "Fichier déjà déposé.")
            if (!store.blob("file-$id").exists()) throw ApiError(HttpStatusCode.Conflict, "not_uploaded", "Aucun octet reçu pour ce fichier.")
            val used = store.long("SELECT COALESCE(SUM(size), 0) FROM files WHERE user_id = ? AND status = 'uploaded'", me.userId)
            val limit = store.long("SELECT storage_limit FROM users WHERE id = ?", me.userId)
            if (used + f.l("size") > limit) {
                store.blob("file-$id").delete()
                store.exec("DELETE FROM files WHERE id = ?", id)
                throw ApiError(HttpStatusCode.PayloadTooLarge, "quota_exceeded", "Limite de stockage atteinte.")
            }
            store.exec("UPDATE files SET status = 'uploaded' WHERE id = ?", id)
        }
        call.ok()
        val owner = row(me.userId, "attachment", id)?.fieldsObject() ?: return@endpoint
        // The attachment row says its file is stored, so no device uploads it again.
        serverWrite(me.userId, "attachment", id) { old -> JsonObject(old + ("status" to JsonPrimitive("uploaded"))) }
        // A text file joined to a skill resource feeds that resource's index.
        if (owner.str("owner_kind") == "skill_resource") owner.str("owner_id")?.let { indexResource(me.userId, it) }
        ring(me.userId)
    }

    endpoint(HttpMethod.Get, "/v1/files/{id}/download-url") { call ->
        val me = caller(call)
        val id = call.param("id").lowercase()
        val f = store.one("SELECT user_id FROM files WHERE id = ? AND status = 'uploaded'", id) ?: notFound("Fichier inconnu.")
        if (f.s("user_id") != me.userId && !me.supra) notFound("Fichier inconnu.")
        val exp = now() + SIGNED_TTL_MS
        call.reply(buildJsonObject {
            put("url", "${call.selfBase()}/v1/blobs/$id?op=get&exp=$exp&sig=${sign("get", id, exp)}")
            put("method", "GET"); put("expires_in", SIGNED_TTL_MS / 1000)
        })
    }

    endpoint(HttpMethod.Get, "/v1/blobs/{id}") { call ->
        val id = call.param("id")
        checkSigned("get", id, call.request.queryParameters["exp"]?.toLongOrNull(), call.request.queryParameters["sig"])
        val f = store.one("SELECT content_type FROM files WHERE id = ? AND status = 'uploaded'", id) ?: notFound()
        val type = runCatching { ContentType.parse(f.s("content_type")) }.getOrDefault(ContentType.Application.OctetStream)
        call.respondBytes(store.blob("file-$id").readBytes(), type)
    }

    // ── Core journal ──────────────────────────────────────────────────────
    endpoint(HttpMethod.Post, "/v1/events") { call ->
        val me = caller(call)
        val events = call.bodyObject()["events"] as? JsonArray ?: throw ApiError(HttpStatusCode.BadRequest, "invalid", "Liste « events » manquante.")
        val records = store.tx {
            buildJsonArray {
                for (e in events) {
                    val env = e as? JsonObject ?: continue
                    val eventId = env.str("event_id") ?: continue
                    if (store.exec("INSERT OR IGNORE INTO events (user_id, event_id, envelope) VALUES (?, ?, ?)", me.userId, eventId, env.toString()) == 0) continue
                    val offset = store.long("SELECT global_offset FROM events WHERE user_id = ? AND event_id = ?", me.userId, eventId)
                    add(buildJsonObject { put("global_offset", offset); put("envelope", env) })
                }
            }
        }
        call.reply(buildJsonObject { put("records", records) })
    }

    endpoint(HttpMethod.Get, "/v1/events") { call ->
        val me = caller(call)
        val after = call.request.queryParameters["after"]?.toLongOrNull() ?: 0L
        val limit = (call.request.queryParameters["limit"]?.toIntOrNull() ?: 500).coerceIn(1, 500)
        val rows = store.query(
            "SELECT global_offset, envelope FROM events WHERE user_id = ? AND global_offset > ? ORDER BY global_offset LIMIT ?",
            me.userId, after, limit,
        )
        call.reply(buildJsonObject {
            put("records", buildJsonArray {
                rows.forEach { r ->
                    add(buildJsonObject { put("global_offset", r.l("global_offset")); put("envelope", json.parseToJsonElement(r.s("envelope"))) })
                }
            })
        })
    }

    endpoint(HttpMethod.Get, "/v1/core/snapshot") { call ->
        val me = caller(call)
        val envelopes = store.query("SELECT envelope FROM events WHERE user_id = ? ORDER BY global_offset", me.userId)
            .map { json.parseToJsonElement(it.s("envelope")).jsonObject }
        call.respondText(CoreSnapshot.of(envelopes).toString(), ContentType.Application.Json)
    }

    // ── The bell ──────────────────────────────────────────────────────────
    webSocket("/v1/ws") {
        try {
            for (frame in incoming) {
                if (frame !is Frame.Text) continue
                val msg = runCatching { json.parseToJsonElement(frame.readText()).jsonObject }.getOrNull() ?: continue
                if (msg.str("type") != "auth") continue
                val me = runCatching { callerOf(msg.str("token")) }.getOrNull()
                if (me == null) {
                    bells.remove(this)
                    send(Frame.Text("""{"type":"error","code":"invalid_token"}"""))
                    close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "invalid_token"))
                    break
                }
                // Every accepted auth (the client renews it every 10 min) is answered, which also
                // keeps the client's silence watchdog from closing a quiet link.
                bells[this] = me.userId to me.deviceId
                send(Frame.Text("""{"type":"ready"}"""))
            }
        } finally {
            bells.remove(this)
        }
    }
}
