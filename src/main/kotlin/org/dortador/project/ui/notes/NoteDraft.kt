/*
 * Holds an editable note draft: title and writing mode are Compose snapshot state, so changing
 * them triggers recomposition.
 */
package org.dortador.project.ui.notes

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Brouillon d'édition d'une note (titre + corps + mode). */
@Stable
class NoteDraft(title: String, body: String, writing: Boolean) {
    var title by mutableStateOf(title)
    /**
     * The body is a TextFieldState, edited in place by a text field, rather than a reassigned
     * string.
     */
    val body = TextFieldState(body)
    var writing by mutableStateOf(writing)
}
