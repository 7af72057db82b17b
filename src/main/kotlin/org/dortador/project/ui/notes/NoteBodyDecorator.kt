/*
 * Wraps the note body field so that a subtle prompt is drawn while the shared TextFieldState holds
 * no text, with the real input composed after it.
 */
package org.dortador.project.ui.notes

import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/** Décorateur du champ de la note, affiche l'invite tant que le texte est vide. */
internal class NoteBodyDecorator(private val body: TextFieldState) : TextFieldDecorator {
    @Composable
    override fun Decoration(inner: @Composable () -> Unit) {
        if (body.text.isEmpty()) {
            Text(
                "Écris ici, la barre met en forme. Rien à enregistrer, c'est déjà fait.",
                color = TeddTokens.inkSubtle,
                style = TeddType.bodyLg,
            )
        }
        // This runs whether or not the prompt was shown, so the editable text is always composed
        // and layered over the prompt.
        inner()
    }
}
