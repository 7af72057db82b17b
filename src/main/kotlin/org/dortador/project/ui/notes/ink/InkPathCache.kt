package org.dortador.project.ui.notes.ink

import androidx.compose.ui.graphics.Path

/**
 * Per-canvas path memo keyed by stroke object. Paths are built once and reused
 * across frames; the cache is cleared automatically when the scale changes.
 */
class InkPathCache {
    private var scale = -1f
    private val paths = HashMap<InkStroke, Path>()

    fun pathOf(s: InkStroke, scale: Float): Path {
        if (scale != this.scale) {
            paths.clear()
            this.scale = scale
        }
        // InkStroke keeps default equality, so entries are per object. An edited stroke is a new
        // object and builds a new path.
        return paths.getOrPut(s) { buildPath(s, scale) }
    }

    /** Drops entries for strokes that are no longer in the drawing, once the map
     *  has grown well beyond the stroke count. */
    fun retain(strokes: List<InkStroke>) {
        // For example, with 10 strokes, pruning waits until there are more than 36 entries.
        if (paths.size > strokes.size * 2 + 16) {
            val keep = strokes.toHashSet()
            paths.keys.retainAll(keep)
        }
    }
}
