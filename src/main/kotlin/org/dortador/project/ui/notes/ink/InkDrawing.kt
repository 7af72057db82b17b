package org.dortador.project.ui.notes.ink

/** Le dessin vectoriel d'une note. */
class InkDrawing(
    val height: Float,
    val strokes: List<InkStroke>,
) {
    /**
     * Depends on strokes only, so a taller drawing with no strokes is still empty.
     */
    val isEmpty: Boolean get() = strokes.isEmpty()

    fun with(strokes: List<InkStroke>) = InkDrawing(height, strokes)

    /**
     * Strokes keep their coordinates; only the page grows.
     */
    fun taller() = InkDrawing(height + PAGE_STEP, strokes)

    companion object {
        const val WIDTH: Float = 1000f

        /** Hauteur ajoutée par [taller]. */
        const val PAGE_STEP: Float = 700f

        // Dessin vide par défaut.
        val Empty = InkDrawing(1400f, emptyList())
    }
}
