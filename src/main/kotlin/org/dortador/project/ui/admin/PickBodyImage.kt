package org.dortador.project.ui.admin

import androidx.compose.foundation.text.input.TextFieldState

/** Picks an image and inserts it into the body text. */
suspend fun pickBodyImage(model: AdminModel, ed: EditorState, body: TextFieldState) {
    // The model does the picking and insertion; this only suspends until that returns.
    model.pickImageInto(ed, body)
}
