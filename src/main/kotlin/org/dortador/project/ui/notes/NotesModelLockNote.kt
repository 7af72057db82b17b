/*
 * Thin helpers that hand note locking to NoteLock and revision deletion to the database queries.
 */
package org.dortador.project.ui.notes

import com.valriza.db.Note

fun lockNoteContent(passphrase: String, content: String): Pair<String, NoteLock.Unlocked> = NoteLock.lock(passphrase, content)

fun deleteNoteRevisions(model: NotesModel, note: Note) = model.repos.db.noteRevisionQueries.deleteByNote(note.id)
