/*
 * Runs an endless pointer loop that reacts only to scroll events. It turns the first change's
 * wheel delta into pixels and routes it to a camera zoom or pan, depending on the modifiers held.
 */
package org.dortador.project.ui.mindmap

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import kotlin.math.exp

/**
 * Handles mouse wheel scrolling: Ctrl/Meta zooms at the pointer, Shift pans
 * horizontally, otherwise the map pans in both directions.
 */
internal suspend fun AwaitPointerEventScope.handleMindMapScroll(camera: MindMapCamera) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type != PointerEventType.Scroll) continue
        val change = event.changes.firstOrNull() ?: continue
        val delta = change.scrollDelta
        val mods = event.keyboardModifiers
        val pixels = MindMapWheel.pixelsPerUnit
        // Each axis is clamped to 240 pixels either way for each event.
        val dx = (delta.x * pixels).coerceIn(-240f, 240f)
        val dy = (delta.y * pixels).coerceIn(-240f, 240f)
        when {
            // Zoom uses only the vertical delta. A dy of 100 pixels gives a factor of exp(-0.3),
            // about 0.74, so positive dy zooms out.
            mods.isCtrlPressed || mods.isMetaPressed -> {
                // Exponential: equal wheel clicks give equal visual steps.
                camera.zoomAt(change.position, exp(-dy * 0.003f))
            }
            mods.isShiftPressed -> {
                camera.pan(Offset(-dy, 0f))
            }
            else -> {
                camera.pan(Offset(-dx, -dy))
            }
        }
        // Consuming the change marks this scroll as handled for other pointer handlers.
        change.consume()
    }
}
