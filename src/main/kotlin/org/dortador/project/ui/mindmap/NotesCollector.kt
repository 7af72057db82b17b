/*
 * Stores each emitted note list on the model, then calls recount so it runs on the new notes.
 */
package org.dortador.project.ui.mindmap

import com.valriza.db.Note
import kotlinx.coroutines.flow.FlowCollector

private class NotesCollector(private val model: MindMapModel) : FlowCollector<List<Note>> {
    override suspend fun emit(value: List<Note>) {
        model.allNotes = value
        model.recount()
    }
}
