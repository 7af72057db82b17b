/*
 * Exports a note's Markdown content through one of three channels and reports the outcome on the
 * model's snackbar.
 */
package org.dortador.project.ui.notes

import com.valriza.db.Note
import org.dortador.project.card.TeddShare
import org.dortador.project.portfolio.export.PortfolioExporters

// Saves the note as a file if possible, otherwise shares it, otherwise copies it to the clipboard.
suspend fun exportMarkdown(model: NotesModel, note: Note, content: String, copy: (String) -> Unit) {
    val save = PortfolioExporters.saveMarkdown
    val share = TeddShare.shareText
    if (save != null) {
        runCatching { save(NoteExport.fileName(note, ".md"), content) }
            .onSuccess { path ->
                if (path != null) {
                    // A null path shows no message, and only the file name after the last slash is
                    // shown, so /docs/a.md shows a.md for 3000 ms.
                    model.snackbar.show("Note enregistrée : ${path.substringAfterLast('/')}", 3000)
                }
            }
            .onFailure { model.snackbar.show("L'export a échoué.") }
        // Returns even when saving fails, so a failed save never falls back to sharing or copying.
        return
    }
    if (share != null) {
        // A null or blank title gives the share the subject Note.
        share(note.title.orEmpty().ifBlank { "Note" }, content)
        return
    }
    copy(content)
    model.snackbar.show("Note copiée en Markdown")
}
