/*
 * Runs a pull-only sync through the engine and returns its result.
 */
package org.dortador.project.sync

private class RemoteChangedTask(private val manager: SyncManager) {
    suspend operator fun invoke(): SyncResult = manager.engine.pullOnly()
}
