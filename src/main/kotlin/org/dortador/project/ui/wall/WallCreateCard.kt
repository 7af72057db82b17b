package org.dortador.project.ui.wall

import org.dortador.project.db.TeddRepositories

/** Creates a new wall card from [draft]. Call from a background coroutine. */
suspend fun createWallCard(repos: TeddRepositories, draft: WallDraft) {
    // Pinned state goes in with the create call; no separate setPinned is needed.
    repos.wall.create(draft.kind, draft.body, draft.author, draft.source, draft.tags, draft.pinned)
}
