/*
 * Saves a rendered PDF through the caller's save function and reports the saved file name or the
 * failure on the model's snackbar.
 */
package org.dortador.project.ui.notes

import com.valriza.db.Note
import org.dortador.project.portfolio.export.PortfolioDoc

suspend fun exportPdf(model: NotesModel, save: suspend (String, PortfolioDoc) -> String?, note: Note, pdf: PortfolioDoc) {
    runCatching { save(NoteExport.fileName(note, ".pdf"), pdf) }
        .onSuccess { path ->
            if (path != null) {
                // A null path shows no message.
                model.snackbar.show("PDF enregistré : ${path.substringAfterLast('/')}", 3000)
            }
        }
        .onFailure { model.snackbar.show("L'export PDF a échoué.") }
}
