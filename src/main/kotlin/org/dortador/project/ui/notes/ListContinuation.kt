package org.dortador.project.ui.notes

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldBuffer

/**
 * Continuation automatique des listes : quand une frappe vient d'insérer un saut de ligne,
 * [MarkdownEdits.continueList] calcule l'édition à appliquer (s'il y en a une).
 *
 * On ne réagit qu'aux frappes simples qui insèrent exactement un caractère, sans sélection, en une
 * seule modification, et dont le caractère juste avant le curseur est un saut de ligne.
 */
@OptIn(ExperimentalFoundationApi::class)
internal object ListContinuation : InputTransformation {
    override fun TextFieldBuffer.transformInput() {
        // Pas un « + 1 char » (suppression, sélection remplacée, coller, IME…) → on n'y touche pas.
        if (length != originalText.length + 1) return
        if (!selection.collapsed || changes.changeCount != 1) return
        val end = selection.start
        val text = asCharSequence()
        // end == 0 guards text[end - 1]; continuation only follows a newline that was just typed.
        if (end == 0 || text[end - 1] != '\n') return
        // A null result means there is no list to continue, so the keystroke is left as typed.
        val next = MarkdownEdits.continueList(text.toString(), end) ?: return
        applyEdit(next)
    }
}
