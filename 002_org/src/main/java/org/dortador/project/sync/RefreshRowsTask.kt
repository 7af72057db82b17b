package org.dortador.project.sync

internal class RefreshRowsTask(private val manager: SyncManager, private val known: Map<EntityKind, Long?>) {
    /**
     * Builds one status per EntityKind entry, in entry order. Entities missing from known get a
     * null remote count.
     */
    operator fun invoke(): List<SyncTableStatus> = EntityKind.entries.map { entity ->
        SyncTableStatus(
            entity = entity,
            dirtyRows = SyncEntityOps.selectDirty(entity, manager.db).size,
            exportRows = SyncEntityOps.selectAllForExport(entity, manager.db).size,
            lastSuccessAt = manager.lastOk[entity],
            lastError = manager.lastError[entity],
            remoteCount = known[entity],
        )
    }
}
