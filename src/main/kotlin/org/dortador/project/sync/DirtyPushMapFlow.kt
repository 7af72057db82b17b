/*
 * Wraps a flow of query notifications as a Unit flow, emitting one Unit for each source emission.
 */
package org.dortador.project.sync

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class DirtyPushMapFlow(
    private val source: Flow<app.cash.sqldelight.Query<*>>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        source.collect(DirtyPushMapCollector(collector))
    }
}
