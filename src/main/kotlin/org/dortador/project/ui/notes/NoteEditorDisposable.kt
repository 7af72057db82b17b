package org.dortador.project.ui.notes

import androidx.compose.runtime.DisposableEffectResult
import com.valriza.db.Note

/** Re-verrouille la note quand l'éditeur quitte la composition. */
class NoteEditorDisposable(private val model: NotesModel, private val note: Note) :
    DisposableEffectResult {
    /**
     * Runs whenever the editor leaves composition, so the note always relocks.
     */
    override fun dispose() {
        model.relock(note.id)
    }
}
