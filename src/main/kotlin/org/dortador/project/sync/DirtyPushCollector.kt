/*
 * Each tick recounts pending changes on Dispatchers.Default and publishes the count; when some are
 * pending and quiet runs are allowed, it pushes once and republishes whatever remains.
 */
package org.dortador.project.sync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Publishes the pending-change count and, when allowed, pushes those changes without surfacing errors.
internal class DirtyPushCollector(private val manager: SyncManager) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        val pending = withContext(Dispatchers.Default) { manager.countPending() }
        // Reuses the current state when the count is unchanged instead of building a copy.
        manager._state.update { current -> if (current.pendingChanges == pending) current else current.copy(pendingChanges = pending) }
        if (pending == 0 || !manager.canRunQuietly()) return
        // A failed push is swallowed so the recount below still runs.
        runCatching { withContext(Dispatchers.Default) { manager.engine.pushOnly() } }
        val remaining = withContext(Dispatchers.Default) { manager.countPending() }
        manager._state.update { current -> current.copy(pendingChanges = remaining) }
    }
}
