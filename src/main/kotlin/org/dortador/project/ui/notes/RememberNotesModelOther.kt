package org.dortador.project.ui.notes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import com.valriza.db.Note
import kotlinx.coroutines.flow.drop
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.rememberScreenModel

/**
 * Remembers the [NotesModel] for the notes screen through [rememberScreenModel] and feeds the
 * current value of each of its flows back into it. Each collection is null until its flow emits.
 * Also purges the trash once per [repos].
 */
@Composable
fun rememberNotesModel(repos: TeddRepositories): NotesModel {
    val model = rememberScreenModel(repos, "notes") { NotesModel(repos, it) }
    model.notes = model.notesFlow.collectAsState(null).value
    model.trash = model.trashFlow.collectAsState(null).value
    LaunchedEffect(repos) { repos.notes.purgeTrash() }
    model.books = model.booksFlow.collectAsState(null).value
    model.mindMaps = model.mindMapsFlow.collectAsState(null).value
    model.mindMapNodes = model.mindMapNodesFlow.collectAsState(null).value
    return model
}

/**
 * Builds a [NoteDraft] for [note], keyed to its id + lock state, and wires up its effects: drop ink
 * the note no longer references, drop photos nothing references anymore, and save the draft when it
 * changes.
 */
@Composable
internal fun rememberNoteDraft(note: Note, model: NotesModel): NoteDraft {
    val open = model.unlocked[note.id]
    // Keyed on whether the note is unlocked, not on the unlocked entry itself. The draft is
    // rebuilt only when the note locks or unlocks, and its body switches between the plain and
    // stored text.
    val draft = remember(note.id, open != null) {
        val plain = open?.plain ?: note.body
        NoteDraft(note.title.orEmpty(), plain, plain.isBlank())
    }

    // Drop any ink the note no longer references, each time the note is opened.
    LaunchedEffect(note.id) {
        model.pruneOrphanInks(note)
        // Drop any photos the note no longer references; a failure here is ignored.
        runCatching { NoteImages.pruneOrphans(model.db, note) }
    }

    // Save whenever title or body text changes. Keyed on the draft, which survives recompositions
    // before the saved note comes back into `note`.
    LaunchedEffect(draft) {
        // Only the title and body text are read here, so other changes to draft.body never trigger
        // a save. toString() makes the pair compare by content. Each save passes the `note`
        // captured when this effect started, not later values of the parameter.
        snapshotFlow { draft.title to draft.body.text.toString() }
            .drop(1) // the initial value — nothing to save
            .collect { (title, body) -> model.saveDraft(note, title, body) }
    }
    return draft
}
