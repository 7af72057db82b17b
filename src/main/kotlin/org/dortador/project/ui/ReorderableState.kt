package org.dortador.project.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * État transient d'un drag en cours : la clé de l'item dragué, l'index de départ,
 * le décalage Y accumulé, et la position "cible" (celle vers laquelle l'item se
 * déplace visuellement).
 */
internal class ReorderableState {
    internal var draggingKey: Any? by mutableStateOf(null)
        private set
    internal var startIndex: Int by mutableStateOf(0)
        private set
    internal var dragOffsetY: Float by mutableStateOf(0f)
        private set

    /** Hauteur mesurée de chaque item de la liste, par clé. */
    internal val itemHeights = mutableMapOf<Any, Int>()

    /** Position actuelle de l'item dragué (startIndex + déplacement quantifié par hauteur d'item). */
    internal var currentTargetIndex: Int by mutableStateOf(0)
        private set

    /** Vrai juste après le drop ; positionné par l'appelant. */
    var recentlyDropped: Boolean by mutableStateOf(false)
        internal set

    internal fun startDrag(key: Any, index: Int) {
        draggingKey = key
        startIndex = index
        // The target starts at the origin, so an immediate endDrag returns null.
        currentTargetIndex = index
        dragOffsetY = 0f
    }

    internal fun updateDrag(deltaY: Float, itemCount: Int) {
        dragOffsetY += deltaY
        // Without a measured height the offset still builds up, but the target does not move.
        val h = itemHeights[draggingKey] ?: return
        if (h > 0) {
            // toInt truncates toward zero: with h = 50, offset 120 gives 2 steps and -60 gives -1.
            val steps = (dragOffsetY / h).toInt()
            // itemCount must be at least 1, or coerceIn throws.
            currentTargetIndex = (startIndex + steps).coerceIn(0, itemCount - 1)
        }
    }

    /** Termine le drag et retourne la paire (from, to) si le déplacement a eu lieu. */
    internal fun endDrag(): Pair<Int, Int>? {
        val from = startIndex
        val to = currentTargetIndex
        // The indices stay set until the next startDrag resets them.
        draggingKey = null
        dragOffsetY = 0f
        return if (from != to) from to to else null
    }

    internal fun cancelDrag() {
        // Reports no move; the next startDrag resets the indices.
        draggingKey = null
        dragOffsetY = 0f
    }
}
