/*
 * Copies each emitted list of mind maps onto the model's maps field, replacing the previous list.
 */
package org.dortador.project.ui.mindmap

import com.valriza.db.Mind_map
import kotlinx.coroutines.flow.FlowCollector

private class MapsCollector(private val model: MindMapModel) : FlowCollector<List<Mind_map>> {
    override suspend fun emit(value: List<Mind_map>) {
        model.maps = value
    }
}
