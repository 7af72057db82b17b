/*
 * Builds one status row per entity kind from local dirty and export row counts, the stored last
 * success and error, and the given remote count.
 */
package org.dortador.project.sync

internal class RefreshRowsTask(private val manager: SyncManager, private val known: Map<EntityKind, Long?>) {
    operator fun invoke(): List<SyncTableStatus> = EntityKind.entries.map { entity ->
        SyncTableStatus(
            entity = entity,
            pending = SyncEntityOps.selectDirty(entity, manager.db).size,
            total = SyncEntityOps.selectAllForExport(entity, manager.db).size,
            lastOkAt = manager.lastOk[entity],
            lastError = manager.lastError[entity],
            remoteCount = known[entity],
        )
    }
}
