/*
 * Holds the undo, redo and "more" icons of the ink editor as reusable composable lambdas, each
 * drawn in the muted ink tint, with the "more" icon slightly smaller.
 */
package org.dortador.project.ui.notes.ink

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/** Icônes partagées de l'éditeur de dessin. */
object InkEditorIcons {
    val undo: @Composable () -> Unit = {
        TeddIcon("undo", size = 18.dp, tint = TeddTokens.inkMuted)
    }

    val redo: @Composable () -> Unit = {
        TeddIcon("redo", size = 18.dp, tint = TeddTokens.inkMuted)
    }

    val more: @Composable () -> Unit = {
        TeddIcon("more", size = 16.dp, tint = TeddTokens.inkMuted)
    }
}
