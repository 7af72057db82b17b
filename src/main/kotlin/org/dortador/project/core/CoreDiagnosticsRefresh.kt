/*
 * Copies diagnostics from the core bridge into Compose states, catching up first so that the
 * counts, snapshot and event tail read afterwards reflect the applied events.
 */
package org.dortador.project.core

import androidx.compose.runtime.MutableState

class CoreDiagnosticsRefresh(
    private val core: TeddCoreBridge,
    private val applied: MutableState<Long>,
    private val events: MutableState<Long>,
    private val snapshot: MutableState<String>,
    private val lastEvents: MutableState<List<String>>,
    private val learned: MutableState<Long>,
    private val coreVersion: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Any exception stops the remaining updates, but states already assigned keep their new
        // values.
        runCatching {
            applied.value = core.catchUp()
            // This must be set before the tail read, which uses it as the cursor: 12 events gives
            // eventsAfter(7).
            events.value = core.eventCount()
            snapshot.value = core.snapshotJson()
            // Les 5 derniers événements du journal.
            lastEvents.value = core.eventsAfter(maxOf(0L, events.value - 5))
            learned.value = core.agentKnownStates()
            coreVersion.value = core.coreVersion()
        }
    }
}
