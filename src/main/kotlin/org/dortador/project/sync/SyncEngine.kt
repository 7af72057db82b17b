package org.dortador.project.sync

interface SyncEngine {
    suspend fun sync(): SyncResult

    /**
     * These run one direction of sync each.
     */
    suspend fun pushOnly(): SyncResult
    suspend fun pullOnly(): SyncResult

    /** Sync only the given entities, skipping the rest. */
    suspend fun syncOnly(entities: List<EntityKind>): SyncResult

    suspend fun remoteCount(entity: EntityKind): Long?
}
