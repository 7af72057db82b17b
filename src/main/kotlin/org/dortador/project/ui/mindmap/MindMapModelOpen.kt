package org.dortador.project.ui.mindmap

private const val BIG_MAP = 40

/**
 * Restores the collapsed state for [mapId] from preferences.
 *
 * When nothing is saved and the map has more than [BIG_MAP] nodes, the root's
 * grandchildren that have children of their own start collapsed.
 */
internal suspend fun MindMapModel.loadOpenState(mapId: String) {
    // A saved value wins even when it lists no ids, so the default collapsing runs only when
    // nothing has been saved.
    val saved = repos.preferences.get(collapsedKey(mapId))
    if (saved != null) {
        // Blank entries, such as those from stray commas, are dropped.
        collapsed = saved.split(',').filter { it.isNotBlank() }.toSet()
        return
    }
    val all = repo.nodes(mapId)
    // For example, 41 nodes triggers the default collapsing, but 40 does not.
    if (all.size > BIG_MAP) {
        val rootId = all.firstOrNull { it.parent_id == null }?.id
        val parents = all.mapNotNull { it.parent_id }.toSet()
        val level1 = all.filter { it.parent_id == rootId }.map { it.id }.toSet()
        val level2 = all.filter { it.parent_id in level1 }.map { it.id }.toSet()
        // Only grandchildren that are some node's parent are collapsed. With no root node, the
        // grandchildren set stays empty.
        applyCollapsed((level2 intersect parents))
    }
}
