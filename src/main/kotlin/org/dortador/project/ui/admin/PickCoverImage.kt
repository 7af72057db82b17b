package org.dortador.project.ui.admin

/** Picks a cover image for the edited piece. */
suspend fun pickCoverImage(model: AdminModel, ed: EditorState) {
    // Cover picking goes through its own model call, apart from body images.
    model.pickCover(ed)
}
