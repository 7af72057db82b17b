/*
 * Keeps the model's nodes and per-node link groups in step with both flows. combine re-emits the
 * latest pair whenever either side changes.
 */
package org.dortador.project.ui.mindmap

import kotlinx.coroutines.flow.combine

suspend fun MindMapModel.observeGraph(mapId: String) {
    combine(repo.observeNodes(mapId), repo.observeLinks(mapId)) { n, l -> n to l }
        .collect { (n, l) ->
            nodes = n
            linksByNode = l.groupBy { it.node_id }
            recount()
            // Drop selection / collapse / editing that refer to deleted nodes.
            val ids = n.map { it.id }.toSet()
            if (selectedId != null && selectedId !in ids) {
                selectedId = null
                editingId = null
            }
            // Reassigns collapsed only when a stale id exists, so an unchanged set keeps its
            // identity.
            if (collapsed.any { it !in ids }) collapsed = collapsed.filterTo(HashSet()) { it in ids }
        }
}
