/*
 * Key handler that commits the text held in typed through noteTagsCommit when Enter is pressed,
 * and consumes that event.
 */
package org.dortador.project.ui.notes

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.valriza.db.Note

private class NoteTagsEnterKey(
    private val typed: MutableState<String>,
    private val model: NotesModel,
    private val note: Note,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Other keys and key-up events return false so they propagate, and the matching Enter
        // key-up never commits a second time.
        if (e.type != KeyEventType.KeyDown || e.key != Key.Enter) return false
        noteTagsCommit(model, note, typed, typed.value)
        return true
    }
}
