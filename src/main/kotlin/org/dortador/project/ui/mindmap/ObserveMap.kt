package org.dortador.project.ui.mindmap

/* ---------------- observe the map + its graph ---------------- */

suspend fun MindMapModel.observeMap(mapId: String) {
    // Suspends while the flow stays open; each emission replaces map.
    repo.observeById(mapId).collect { map = it }
}
