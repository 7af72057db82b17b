package org.dortador.project.ui.wall

import com.valriza.db.Wall_card

import org.dortador.project.db.TeddRepositories

/** Toggles the pinned flag of [card]. Call from a background coroutine. */
suspend fun toggleWallCardPinned(repos: TeddRepositories, card: Wall_card) {
    // Any stored value other than 1 counts as unpinned, so toggling it pins.
    repos.wall.setPinned(card.id, card.pinned != 1L)
}
