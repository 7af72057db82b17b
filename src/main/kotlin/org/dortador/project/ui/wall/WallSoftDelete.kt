package org.dortador.project.ui.wall

import org.dortador.project.db.TeddRepositories

/** Soft-deletes the card [id]. Call from a background coroutine. */
suspend fun softDeleteWallCard(repos: TeddRepositories, id: String) {
    // Only the id is passed; the card need not be loaded first.
    repos.wall.softDelete(id)
}
