/*
 * Checks a reparent request through a chain of guards that each return false, then issues one move
 * query that places the node after its new siblings.
 */
package org.dortador.project.db.repo

import org.dortador.project.db.nowMillis

/** Move a node under a new parent, placed at the end of the new parent's children. */
internal class MindMapReparent(
    private val nodeId: String,
    private val newParentId: String,
    private val repo: MindMapRepository,
) {
    suspend operator fun invoke(): Boolean {
        if (nodeId == newParentId) return false
        val node = repo.db.mindMapNodeQueries.selectById(nodeId).executeAsOneOrNull() ?: return false
        if (node.parent_id == null) return false  // root is not movable
        val parent = repo.db.mindMapNodeQueries.selectById(newParentId).executeAsOneOrNull() ?: return false
        // Nodes cannot move under a parent in another map.
        if (parent.map_id != node.map_id) return false
        val all = repo.db.mindMapNodeQueries.selectByMap(node.map_id).executeAsList()
        if (repo.isDescendant(all, newParentId, nodeId)) return false
        val last = all.filter { it.parent_id == newParentId }.maxByOrNull { it.order_index }
        // The new order is the highest sibling order_index plus GAP, or GAP alone when the new
        // parent has no children. For example, siblings at 1 and 5 give 5 + GAP.
        repo.db.mindMapNodeQueries.move(newParentId, (last?.order_index ?: 0L) + MindMapRepository.GAP, nowMillis(), nodeId)
        return true
    }
}
