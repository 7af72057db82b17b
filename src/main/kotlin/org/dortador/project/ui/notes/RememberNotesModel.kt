package org.dortador.project.ui.notes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import com.valriza.db.Note
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.rememberScreenModel

@Composable
fun rememberNotesModel(repos: TeddRepositories): NotesModel {
    val model = rememberScreenModel(repos, "notes") { NotesModel(repos, it) }
    // Each list starts empty and follows its flow. The values are written from an effect, not
    // during composition: a write made while composing could leave the folder list unredrawn.
    LaunchedEffect(model) {
        launch { model.notesFlow.collect { model.notes = it } }
        launch { model.trashFlow.collect { model.trash = it } }
        launch { model.booksFlow.collect { model.books = it } }
        launch { model.mindMapsFlow.collect { model.mindMaps = it } }
        launch { model.mindMapNodesFlow.collect { model.mindMapNodes = it } }
    }
    // Purge the trash once per repositories instance.
    LaunchedEffect(repos) { repos.notes.purgeTrash() }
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
