/*
 * Holds pan and zoom as Compose state, where a content point p appears on screen at p * scale +
 * offset. zoomAt and pan change it from user input and set touched, while fit and ensureVisible
 * suspend and move the offset toward a viewport-centred target, animated over 250 ms when asked.
 * Both of those return early until viewport has been set to a non-zero size.
 */
package org.dortador.project.ui.mindmap

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.animation.core.VectorConverter
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize

/** Pan and zoom state of the mind map view. */
@StabilityInferred(parameters = 0)
class MindMapCamera {

    var scale by mutableFloatStateOf(1f)
    var offset by mutableStateOf(Offset.Zero)
    /** Viewport the camera fits content into. */
    var viewport by mutableStateOf(IntSize.Zero)
    /** Whether the user has interacted with the camera. */
    var touched = false

    /** Converts a screen point into unscaled content coordinates. */
    fun toWorld(screen: Offset): Offset = (screen - offset) / scale

    fun zoomAt(pivot: Offset, factor: Float) {
        val next = (scale * factor).coerceIn(MIN_SCALE, MAX_SCALE)
        // ratio is the change actually applied after clamping: scale 2.8 times factor 1.5 clamps
        // to 3, giving a ratio of about 1.07. Scaling offset about pivot by that ratio keeps the
        // content point under the pivot fixed on screen.
        val ratio = next / scale
        scale = next
        offset = (offset - pivot) * ratio + pivot
        touched = true
    }

    fun pan(delta: Offset) {
        offset += delta
        touched = true
    }

    /** Centers [bounds] in the viewport, optionally animated. */
    suspend fun fit(bounds: Rect, animated: Boolean) {
        if (viewport == IntSize.Zero || bounds.isEmpty) return
        val pad = 48f
        val scaleX = viewport.width / (bounds.width + pad * 2)
        val scaleY = viewport.height / (bounds.height + pad * 2)
        // There is 48 pixels of padding on each side. The scale is capped at 1 so small content is
        // never enlarged, and floored at 0.25 like MIN_SCALE. For example, a viewport 800 wide
        // with bounds 704 wide gives 800 / 800 = 1.
        val target = minOf(scaleX, scaleY).coerceIn(0.25f, 1f)
        scale = target
        val nextOffset = Offset(
            viewport.width / 2f - bounds.center.x * target,
            viewport.height / 2f - bounds.center.y * target,
        )
        if (animated) animateOffset(nextOffset) else offset = nextOffset
    }

    /**
     * Centers [rect] in the viewport (animated), unless it is already fully
     * visible and [center] is false.
     */
    suspend fun ensureVisible(rect: Rect, center: Boolean) {
        if (viewport == IntSize.Zero) return
        val onScreen = Rect(
            offset = Offset(rect.topLeft.x * scale, rect.topLeft.y * scale) + offset,
            size = Size(rect.size.width * scale, rect.size.height * scale),
        )
        // Visibility is checked in screen coordinates at the current scale, and scale is never
        // changed here.
        val inside = onScreen.left >= 0 && onScreen.top >= 0 &&
            onScreen.right <= viewport.width && onScreen.bottom <= viewport.height
        if (inside && !center) return
        val target = Offset(
            viewport.width / 2f - rect.center.x * scale,
            viewport.height / 2f - rect.center.y * scale,
        )
        animateOffset(target)
    }

    private suspend fun animateOffset(target: Offset) {
        val start = offset
        animate(
            typeConverter = Offset.VectorConverter,
            initialValue = start,
            targetValue = target,
            animationSpec = tween(250),
        ) { value, _ -> offset = value }
    }

    companion object {
        const val MIN_SCALE = 0.25f
        const val MAX_SCALE = 3f
    }
}
