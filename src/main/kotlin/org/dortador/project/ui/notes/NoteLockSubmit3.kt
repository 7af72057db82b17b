/*
 * Wraps the lock note dialog's submit as a no-argument function object that, when invoked, hands
 * every captured value and state to lockNoteDialogSubmit.
 */
package org.dortador.project.ui.notes

import androidx.compose.runtime.MutableState
import com.valriza.db.Note

private class NoteLockSubmit3(
    private val model:  NotesModel,
    private val note:   Note,
    private val draft:  NoteDraft,
    private val first:  MutableState<String>,
    private val second: MutableState<String>,
    private val error:  MutableState<String>,
    private val busy:   MutableState<Boolean>,
    private val onClose: () -> Unit,
) : () -> Unit {            override fun invoke() { lockNoteDialogSubmit(model, note, draft, first, second, error, busy, onClose) }
}
