package org.dortador.project.sync

import com.valriza.db.TeddDatabase
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import org.dortador.project.db.nowMillis
import org.dortador.project.server.ServerException
import org.dortador.project.server.ServerSession

class RustRemoteStore(
    private val session: ServerSession,
    private val db: TeddDatabase,
) : RemoteStore {

    private val byServerName = EntityKind.entries.associateBy { it.serverName }

    // Maps ids between the local store and the server while encoding and decoding rows.
    private val codec = WireCodec(
        { local ->
            if (ServerIds.isUuid(local)) {
                local.lowercase()
            } else {
                ServerIds.derive(local).also { db.serverIdMapQueries.remember(it, local) }
            }
        },
        { server -> db.serverIdMapQueries.lookup(server).executeAsOneOrNull() ?: server },
    )

    /** Singleton rows are keyed by the signed-in user on the server; other rows by a UUID. */
    private fun serverId(entity: EntityKind, localId: String): String = when (entity) {
        // Both singletons share the signed-in user's id on the server. Pulls map them back to
        // fixed local ids.
        EntityKind.UserProfile, EntityKind.TimerState -> session.userId
        else -> if (ServerIds.isUuid(localId)) {
            localId.lowercase()
        } else {
            // A local id that is not a UUID gets a derived one; the mapping is
            // remembered so the row maps back to its local id when pulled.
            val serverId = ServerIds.derive(localId)
            db.serverIdMapQueries.remember(serverId, localId)
            serverId
        }
    }

    /** The local identity recorded for a server id when the row is pulled. */
    private fun localId(entity: EntityKind, serverId: String): String = when (entity) {
        EntityKind.UserProfile -> "me"
        EntityKind.TimerState -> TIMER_ID
        else -> db.serverIdMapQueries.lookup(serverId).executeAsOneOrNull() ?: serverId
    }

    // ── Pull ───────────────────────────────────────────────────────────────

    override suspend fun pull(entity: EntityKind, since: Long): List<RemoteRow> = emptyList()

    // ── Push ───────────────────────────────────────────────────────────────

    @OptIn(ExperimentalUuidApi::class)
    override suspend fun push(entity: EntityKind, rows: List<RemoteRow>) {
        if (rows.isEmpty()) return
        // Each mutation gets its own random id mapped back to its row, so acks can be traced. A
        // deleted row has two entries, one for its upsert and one for its delete, both pointing to
        // the same row.
        val sentById = mutableMapOf<String, RemoteRow>()
        val mutations = buildJsonArray {
            for (row in rows) {
                val serverId = serverId(entity, row.id)
                // The update time shifted left 16 bits is used as the HLC.
                val hlc = row.updatedAt shl 16

                // A deletion first upserts the row's fields, then deletes it.
                if (row.isDeleted) {
                    val upsertId = Uuid.random().toString()
                    sentById[upsertId] = row
                    add(buildJsonObject {
                        put("mutation_id", upsertId)
                        put("entity", entity.serverName)
                        put("id", serverId)
                        // The following delete op carries hlc + 1, so the
                        // tombstone wins over this upsert.
                        put("hlc", hlc)
                        put("op", "upsert")
                        put("fields", codec.encode(entity, row))
                    })
                }

                val mutationId = Uuid.random().toString()
                sentById[mutationId] = row
                add(buildJsonObject {
                    put("mutation_id", mutationId)
                    put("entity", entity.serverName)
                    put("id", serverId)
                    // The delete sits one tick above the upsert sent at the same hlc. For example,
                    // updatedAt 1000 gives hlc 65,536,000 for the upsert and 65,536,001 for the
                    // delete.
                    put("hlc", if (row.isDeleted) hlc + 1 else hlc)
                    if (row.isDeleted) {
                        put("op", "delete")
                    } else {
                        put("op", "upsert")
                        put("fields", codec.encode(entity, row))
                    }
                })

                // A live row that still carries a deletion time was restored:
                // send a restore op after its upsert.
                if (!row.isDeleted && row.deletedAt != null) {
                    val restoreId = Uuid.random().toString()
                    sentById[restoreId] = row
                    add(buildJsonObject {
                        put("mutation_id", restoreId)
                        put("entity", entity.serverName)
                        put("id", serverId)
                        // One tick above the upsert at hlc, so the restore is ordered after the
                        // fields it revives.
                        put("hlc", hlc + 1)
                        put("op", "restore")
                    })
                }
            }
        }
        // All mutations for this entity go in a single request.
        val outcome = session.authed { api, access -> api.push(access, mutations) }

        // Acks come per mutation; collect the rejected ones with their reason.
        val refused = outcome["acks"]?.jsonArray.orEmpty().mapNotNull { ack ->
            val o = ack.jsonObject
            // Only rejected acks are collected. Acks without an id, or with an unknown id, are
            // ignored.
            if (o["result"]?.jsonPrimitive?.contentOrNull != "rejected") return@mapNotNull null
            val mutationId = o["mutation_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val row = sentById[mutationId] ?: return@mapNotNull null
            // An ack without a reason counts as invalid.
            val reason = o["reason"]?.jsonPrimitive?.contentOrNull ?: "invalid"

            // Deleting a row the server does not hold is not a refusal.
            if (row.isDeleted && reason == "not_found") return@mapNotNull null

            // Rows kept marked for a retry are not reported.
            if (!keepRefused(entity, row, reason)) row.id to reason else null
        }
        // Throws only after every ack has been handled, so all retry marks are written first. The
        // message gives the count and the first local id.
        if (refused.isNotEmpty()) {
            val (id, reason) = refused.first()
            error("${refused.size} ligne(s) refusée(s) par le serveur : ${reasonText(reason)} (par exemple $id)")
        }
    }

    /**
     * Marks a refused change for retry where the entity supports it. True for a
     * live assistant conversation and for a live skill resource (or an
     * attachment owned by one); false otherwise, including every deletion.
     */
    private fun keepRefused(entity: EntityKind, row: RemoteRow, reason: String): Boolean {
        // Checked before the deletion test, so only a live conversation is marked. A deleted one
        // falls through to return false.
        if (entity == EntityKind.AssistantConversation && !row.isDeleted) {
            AssistantSyncOps.markRefused(db, row.id, reason)
            return true
        }
        if (row.isDeleted) return false
        val skillResourceId = when {
            entity == EntityKind.SkillResource -> row.id
            // An attachment marks its owning skill resource. An owner_id that is not a String
            // yields null and no mark.
            entity == EntityKind.Attachment && row.payload["owner_kind"] == "skill_resource" ->
                row.payload["owner_id"] as? String
            else -> null
        } ?: return false
        SkillResourceSyncOps.markRefused(db, skillResourceId, reason, nowMillis())
        return true
    }

    private fun reasonText(reason: String): String = when (reason) {
        "not_found" -> "ligne inconnue"
        "quota_exceeded" -> "limite atteinte"
        "cycle" -> "boucle dans une arborescence"
        "duplicate" -> "doublon"
        "unknown_entity" -> "entité inconnue"
        "missing_parent" -> "parent absent du serveur"
        "invalid" -> "valeur invalide"
        else -> reason
    }

    // ── Global pull ────────────────────────────────────────────────────────

    override suspend fun pullAll(since: Long): GlobalPull =
        try {
            readAll(since)
        } catch (e: ServerException) {
            // The server asks for a full resync: re-read from the beginning.
            if (e.code != "resync_required" || since == 0L) throw e
            readAll(0)
        }

    private suspend fun readAll(since: Long): GlobalPull {
        val byEntity = mutableMapOf<EntityKind, MutableList<RemoteRow>>()
        var cursor = since
        do {
            val page = session.authed { api, access -> api.pull(access, cursor, PAGE) }
            for (change in page["changes"]?.jsonArray.orEmpty()) {
                val o = change.jsonObject
                // Changes for unknown entity names or without an id are skipped.
                val entity = byServerName[o["entity"]?.jsonPrimitive?.contentOrNull] ?: continue
                val serverId = o["id"]?.jsonPrimitive?.contentOrNull ?: continue
                // Runs before decoding so that localId below already finds the day key remembered
                // for this server id.
                if (entity == EntityKind.PomodoroSession) adoptDaySession(serverId, o)
                byEntity.getOrPut(entity) { mutableListOf() }
                    .add(codec.decode(entity, localId(entity, serverId), o))
            }
            // A missing next_cursor keeps the last cursor. A missing or non-boolean has_more ends
            // the loop.
            cursor = page["next_cursor"]?.jsonPrimitive?.longOrNull ?: cursor
        } while (page["has_more"]?.jsonPrimitive?.booleanOrNull == true)
        return GlobalPull(byEntity, cursor)
    }

    /**
     * A pomodoro session whose server id is the one derived from its day key
     * is mapped back to that day's local id.
     */
    private fun adoptDaySession(serverId: String, change: kotlinx.serialization.json.JsonObject) {
        val dateStart = change["fields"]?.jsonObject
            ?.get("date_start")?.jsonPrimitive?.contentOrNull ?: return
        val dayKey = "pom-day-$dateStart"
        // Compared and stored lowercase, matching how push lowercases UUID ids.
        if (ServerIds.derive(dayKey) == serverId.lowercase()) {
            db.serverIdMapQueries.remember(serverId.lowercase(), dayKey)
        }
    }

    companion object {
        private const val PAGE = 1000
        private const val TIMER_ID = "current"
    }
}
