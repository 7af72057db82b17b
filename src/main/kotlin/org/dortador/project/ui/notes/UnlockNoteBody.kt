package org.dortador.project.ui.notes

import com.valriza.db.Note

// Verifies the passphrase against the note's stored body and returns the
// unlocked session on success.
internal suspend fun unlockNoteBody(passphrase: String, note: Note): NoteLock.Unlocked? =
    NoteLock.unlock(passphrase, note.body)
