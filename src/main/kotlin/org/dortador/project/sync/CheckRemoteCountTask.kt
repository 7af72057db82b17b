/*
 * Returns the engine's remote row count for one entity kind, possibly null.
 */
package org.dortador.project.sync

internal class CheckRemoteCountTask(private val manager: SyncManager, private val entity: EntityKind) {
    suspend operator fun invoke(): Long? = manager.engine.remoteCount(entity)
}
