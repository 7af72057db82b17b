package org.dortador.project.ui.mindmap

import com.valriza.db.Mind_map_node

suspend fun MindMapModel.commitEdit(clean: String, node: Mind_map_node, id: String) {
    // Empty text on the root matches neither branch, so nothing changes.
    if (clean.isEmpty() && node.parent_id != null) {
        // Removing all the text of a child node removes the node
        // (the root stays; it can only be renamed).
        repo.deleteNode(id)
        // Selection falls back to the parent, not the removed id.
        if (selectedId == id) selectedId = node.parent_id
    } else if (clean.isNotEmpty()) {
        repo.rename(id, clean)
    }
}
