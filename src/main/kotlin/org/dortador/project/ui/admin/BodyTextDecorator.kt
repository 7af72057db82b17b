/*
 * Shows a styled hint while the body field's text is empty, emitted before the editable field
 * itself.
 */
package org.dortador.project.ui.admin

import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/** Paints an empty-state hint inside the body field's decoration. */
internal class BodyTextDecorator(private val body: TextFieldState) : TextFieldDecorator {
    @Composable
    override fun Decoration(inner: @Composable () -> Unit) {
        // Reading the text during composition makes the hint appear or vanish as the body is
        // cleared or typed into.
        if (body.text.isEmpty()) {
            Text(
                "Écris ici. Tape « / » en début de ligne pour insérer un titre, une liste, une citation, du code, une image.",
                color = TeddTokens.inkSubtle,
                style = TeddType.bodyLg
            )
        }
        // Called in every case, including while the hint shows, since skipping it would leave no
        // editable field drawn.
        inner()
    }
}
