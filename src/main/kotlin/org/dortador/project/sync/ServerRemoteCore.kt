package org.dortador.project.sync

import org.dortador.project.core.RemoteCore
import org.dortador.project.server.ServerSession

/**
 * Remote core backed by the server session. Holds no project data itself.
 */
class ServerRemoteCore(private val session: ServerSession) : RemoteCore {

    /**
     * Nothing is cached, so every call fetches a fresh snapshot.
     */
    override suspend fun snapshotJson(): String =
        session.authed { api, access -> api.coreSnapshot(access) }

    override suspend fun publish(envelopes: List<String>) {
        // Send the envelopes as journal batches, one authenticated call per batch.
        for (batch in journalBatches(envelopes)) {
            // Batches go out in order; if one call throws, the loop stops and earlier batches have
            // already been sent.
            session.authed { api, access -> api.publishEvents(access, batch) }
        }
    }
}
