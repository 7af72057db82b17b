package org.dortador.project.ui.skills

import com.valriza.db.TeddDatabase
import org.dortador.project.server.ServerSession
import org.dortador.project.sync.EntityKind
import org.dortador.project.sync.ServerIds
import org.dortador.project.sync.pushNow

/**
 * The live [AssistantServer]: fronts the signed-in [ServerSession] and targets the server REST API by
 * UUID. Local ids that are UUIDs are sent lowercased; for an id that isn't, the derived UUID from
 * [org.dortador.project.sync.ServerIds] is sent.
 */
class SessionAssistantServer(
    private val db: TeddDatabase,
    private val session: ServerSession,
) : AssistantServer {
    /**
     * Lowercasing gives one server id per UUID whatever its case. Ids that are not UUIDs map
     * through derive.
     */
    private fun serverId(local: String): String =
        if (ServerIds.isUuid(local)) local.lowercase() else ServerIds.derive(local)

    /**
     * Pushes both records first, so the ids that ask sends refer to entities already pushed.
     */
    override suspend fun prepare(skillId: String, conversationId: String) {
        // Push this skill + the conversation to the server now.
        pushNow(db, session, listOf(
            EntityKind.Skill to skillId,
            EntityKind.AssistantConversation to conversationId,
        ))
    }

    override suspend fun ask(skillId: String, conversationId: String, question: String, onEvent: suspend (kind: String, text: String) -> Unit) {
        session.authed { api, tok -> api.ask(tok, serverId(skillId), serverId(conversationId), question, onEvent) }
    }
}
