package org.dortador.project.ui

import androidx.compose.ui.input.pointer.PointerIcon
import java.awt.Cursor

/** Curseur « redimensionner horizontalement » sur Bureau. */
internal val ResizeHorizontalCursor: PointerIcon = PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR))
