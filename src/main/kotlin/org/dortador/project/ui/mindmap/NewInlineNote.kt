package org.dortador.project.ui.mindmap

import org.dortador.project.db.ParentKind

/**
 * Create a fresh, empty note attached to this node and hand back its id.
 */
suspend fun MindMapModel.newInlineNote(onDone: (String) -> Unit, nodeId: String) {
    // The note starts with empty text; its new id goes to onDone.
    onDone(repos.notes.create(ParentKind.MindMapNode, "", nodeId))
}
