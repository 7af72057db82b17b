package org.dortador.project.sync

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.dortador.project.core.CoreJournalTransport
import org.dortador.project.core.TeddCoreBridge
import org.dortador.project.server.ServerSession
import org.dortador.project.server.ServerStore

/**
 * [CoreJournalTransport] that exchanges journal events with the server through
 * [ServerSession]. [prepare] republishes the whole local journal when the stored
 * core origin differs from [origin]; [afterCycle] pins the origin after a cycle.
 */
class ServerJournalTransport(
    private val session: ServerSession,
    private val store: ServerStore,
    private val origin: String,
) : CoreJournalTransport {
    /** null until the stored origin has been compared; a failed read leaves it
     *  unset so the check runs again on the next call. */
    private var fresh: Boolean? = null

    private suspend fun isFresh(): Boolean =
        fresh
            ?: (store.get(KEY_CORE_ORIGIN) != origin)
                .also { fresh = it }

    override suspend fun prepare(core: TeddCoreBridge) {
        if (!isFresh()) return
        // Runs only while fresh, and then republishes from offset 0. The server's reply is
        // discarded here.
        publish(core.eventsAfter(0))
    }

    /**
     * Batches go out one after another. If a call throws, later batches are not sent, though
     * earlier ones already were.
     */
    override suspend fun publish(envelopes: List<String>): List<String> =
        journalBatches(envelopes).flatMap { batch ->
            session.authed { api, access -> api.publishEvents(access, batch) }
        }

    override suspend fun fetchAfter(after: Long): List<String> {
        // A fresh origin refetches from the start instead of from `after`.
        var cursor = if (isFresh()) 0L else after
        val out = mutableListOf<String>()
        while (true) {
            val page = session.authed { api, access -> api.fetchEvents(access, cursor, PAGE) }
            out += page
            // A short page ends paging. A last page of exactly PAGE events costs one extra
            // request, which returns empty.
            if (page.size < PAGE) return out
            // Advance by the last event's own server offset; an unreadable one
            // ends paging instead of re-requesting the same page.
            cursor = globalOffset(page.last()) ?: return out
        }
    }

    override suspend fun afterCycle() {
        // The origin is pinned only here, so a run that fails before afterCycle stays fresh and
        // repeats the full publish and refetch next time.
        if (fresh == true) {
            // Remember the origin so later runs are no longer fresh.
            store.set(KEY_CORE_ORIGIN, origin)
            fresh = false
        }
    }

    /** The server's global_offset of a wire envelope, or null if missing or unparseable. */
    private fun globalOffset(envelopeJson: String): Long? =
        runCatching {
            Json.parseToJsonElement(envelopeJson).jsonObject["global_offset"]?.jsonPrimitive?.longOrNull
        }.getOrNull()

    private companion object {
        const val PAGE = 500
    }
}
