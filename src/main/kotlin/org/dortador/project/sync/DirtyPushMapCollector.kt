/*
 * Adapts a collector of query notifications into a Unit collector, forwarding one Unit per query
 * emitted.
 */
package org.dortador.project.sync

import kotlinx.coroutines.flow.FlowCollector

internal class DirtyPushMapCollector(
    private val downstream: FlowCollector<Unit>,
) : FlowCollector<app.cash.sqldelight.Query<*>> {
    override suspend fun emit(value: app.cash.sqldelight.Query<*>) {
        downstream.emit(Unit)
    }
}
