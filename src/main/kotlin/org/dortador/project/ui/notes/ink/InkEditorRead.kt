package org.dortador.project.ui.notes.ink

import androidx.compose.runtime.MutableState

/** Reads the handwriting in the drawing into [readResult] (empty on failure), then clears [reading]. */
internal suspend fun inkEditorRead(
    state: InkEditorState,
    readResult: MutableState<String?>,
    reading: MutableState<Boolean>,
) {
    // Any exception or null result becomes an empty string, so reading is always cleared.
    val text =
        runCatching { HandwritingReader.read(state.drawing) }
            .getOrNull() ?: ""
    readResult.value = text
    reading.value = false
}
