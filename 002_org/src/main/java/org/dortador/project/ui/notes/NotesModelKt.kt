package org.dortador.project.ui.notes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import com.valriza.db.Note
import kotlinx.coroutines.flow.drop
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.rememberScreenModel

@Composable
fun rememberNotesModel(repos: TeddRepositories): NotesModel {
    val model = rememberScreenModel(repos, "notes") { NotesModel(repos, it) }
    // This is null until the flow first emits, so null means not loaded yet rather than empty; the
    // lines below follow the same rule.
    model.notes = model.notesFlow.collectAsState().value
    model.trash = model.trashFlow.collectAsState().value
    // Purge the trash once per repositories instance.
    LaunchedEffect(repos) { repos.notes.purgeTrash() }
    model.books = model.booksFlow.collectAsState().value
    model.mindMaps = model.mindMapsFlow.collectAsState().value
    model.mindMapNodes = model.mindMapNodesFlow.collectAsState().value
    return model
}

/** Editable draft of a note's text while it is open: an [NoteLock.Unlocked]
    session's plain text is used when present, otherwise the stored body.
    Keyed by the note and whether it is unlocked, so switching notes or
    unlocking remounts a fresh draft. */
@Composable
fun rememberNoteDraft(note: Note, model: NotesModel): NoteDraft {
    val open = model.unlocked[note.id]
    // Only the note id and the unlocked state are keys, so later emissions of the same note's body
    // keep the current draft and don't overwrite what is being typed.
    val draft = remember(note.id, open != null) {
        NoteDraft(note.title.orEmpty(), open?.plain ?: note.body, (open?.plain ?: note.body).isBlank())
    }
    // Runs once for each opened note, not on each edit.
    LaunchedEffect(note.id) {
        // Prune handwriting that is no longer referenced by this note.
        model.pruneOrphanInks(note)
        // Same for images no longer referenced; failures are ignored.
        runCatching { NoteImages.pruneOrphans(model.db, note) }
    }

    // Persist edits, skipping the initial snapshot.
    LaunchedEffect(draft) {
        snapshotFlow { draft.title to draft.body.text.toString() }
            .drop(1)
            .collect { (t, b) -> model.edit(note, t, b) }
    }
    return draft
}
