package org.dortador.project.core

/**
 * Seam to a remote core: reads its snapshot and publishes envelopes to it.
 */
interface RemoteCore {
    /** The remote core's snapshot as JSON. */
    suspend fun snapshotJson(): String

    /** Publishes the given envelopes to the remote. */
    suspend fun publish(envelopes: List<String>)
}
