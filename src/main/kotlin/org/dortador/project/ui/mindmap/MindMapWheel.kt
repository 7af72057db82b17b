package org.dortador.project.ui.mindmap

/** Molette de la souris : pixels parcourus par cran (unité de `scrollDelta` sur ordinateur). */
object MindMapWheel {
    const val pixelsPerUnit: Float = 40f
}
