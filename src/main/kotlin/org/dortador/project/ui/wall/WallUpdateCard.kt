package org.dortador.project.ui.wall

import org.dortador.project.db.TeddRepositories

/** Updates [id] with [draft], then applies the draft's pinned state. Call from a background coroutine. */
suspend fun updateWallCard(repos: TeddRepositories, id: String, draft: WallDraft) {
    // Update takes no pinned flag, so pinning is applied by the next call.
    repos.wall.update(id, draft.kind, draft.body, draft.author, draft.source, draft.tags)
    // Runs after update; if update throws, the pinned state is left unchanged.
    repos.wall.setPinned(id, draft.pinned)
}
