package org.dortador.project.ui.admin

/** Picks an image for the edited piece. */
suspend fun pickPieceImage(model: AdminModel, ed: EditorState) {
    // Piece images use their own model call, apart from cover and body images.
    model.pickPieceImage(ed)
}
