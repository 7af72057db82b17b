package org.dortador.project.ui.skills

import org.dortador.project.server.ServerSession
import org.dortador.project.sync.ServerIds

/** Ressources sur le serveur, via la session authentifiée. */
class SessionResourceServer(private val session: ServerSession) : ResourceServer {

    /** Identifiant côté serveur : l'uuid en minuscules, sinon dérivé de l'identifiant local. */
    private fun serverId(local: String): String =
        if (ServerIds.isUuid(local)) local.lowercase() else ServerIds.derive(local)

    /**
     * Both calls send serverId(...), never the raw local id: a uuid goes lowercased, anything else
     * goes through ServerIds.derive.
     */
    override suspend fun reindex(resourceId: String) {
        session.authed { api, token -> api.reindexResource(token, serverId(resourceId)) }
    }

    /**
     * Only resource_count from the response is returned.
     */
    override suspend fun usage(skillId: String): Int =
        session.authed { api, token -> api.resourcesUsage(token, serverId(skillId)) }.resource_count
}
