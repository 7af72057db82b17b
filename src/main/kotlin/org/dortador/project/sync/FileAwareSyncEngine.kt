package org.dortador.project.sync

/**
 * Décorateur de [SyncEngine] qui ajoute les transferts binaires : lors d'une synchro complète
 * ou d'un push, pousse les fichiers joints en attente APRÈS les lignes.
 * Best-effort : ne casse jamais le cycle de lignes.
 */
class FileAwareSyncEngine(
    private val engine: SyncEngine,
    private val files: FileTransfer,
) : SyncEngine {

    /**
     * A full sync and a push upload files. pullOnly and syncOnly just delegate.
     */
    override suspend fun sync(): SyncResult {
        val result = engine.sync()
        // Upload failures are swallowed, so the returned result reflects the row sync alone.
        runCatching { files.uploadPending() } // best-effort, ne casse pas le cycle de lignes
        return result
    }

    override suspend fun pushOnly(): SyncResult {
        val result = engine.pushOnly()
        // The rows go first: only an attachment whose row is synced is uploaded.
        runCatching { files.uploadPending() }
        return result
    }

    override suspend fun pullOnly(): SyncResult = engine.pullOnly()

    override suspend fun syncOnly(entities: List<EntityKind>): SyncResult = engine.syncOnly(entities)

    override suspend fun remoteCount(entity: EntityKind): Long? = engine.remoteCount(entity)
}
