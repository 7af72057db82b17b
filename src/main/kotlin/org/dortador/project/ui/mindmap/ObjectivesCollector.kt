/*
 * Copies each emitted objective list onto the model's objectives field, replacing the previous
 * list.
 */
package org.dortador.project.ui.mindmap

import com.valriza.db.Objective
import kotlinx.coroutines.flow.FlowCollector

private class ObjectivesCollector(private val model: MindMapModel) : FlowCollector<List<Objective>> {
    override suspend fun emit(value: List<Objective>) {
        model.objectives = value
    }
}
