/*
 * Immutable rectangle value with derived edges and center, plus point and overlap tests that treat
 * edges as inclusive.
 */
package org.dortador.project.ui.mindmap

import androidx.compose.runtime.internal.StabilityInferred

/**
 * An axis-aligned rectangle given by its top-left corner and size.
 */
@StabilityInferred(parameters = 1)
class LayoutRect(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
) {
    val right: Float get() = left + width

    fun contains(x: Float, y: Float): Boolean = x >= left && x <= right && y >= top && y <= bottom
    val bottom: Float get() = top + height
    val centerX: Float get() = left + width / 2f
    val centerY: Float get() = top + height / 2f

    /**
     * Touching edges count as overlap, so a rect that shares only a border with other returns
     * true.
     */
    fun intersects(other: LayoutRect): Boolean =
        left <= other.right && right >= other.left &&
            top <= other.bottom && bottom >= other.top

    companion object {
        val Empty = LayoutRect(0f, 0f, 0f, 0f)
    }
}
