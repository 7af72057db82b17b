package org.dortador.project.ui.notes

import androidx.compose.foundation.text.input.TextFieldState
import org.dortador.project.ui.notes.ink.InkDrawing

/**
 * Une session de dessin ouverte : la note, l'id du tracé, le dessin de départ,
 * le corps où vit la ligne-marqueur et la place restante pour le tracé.
 */
class DrawingSession(
    val noteId: String,
    val inkId: String,
    val initial: InkDrawing,
    val body: TextFieldState,
    val budget: Int,
)
