/*
 * Turns one pointer gesture into either a new stroke or an erase pass on the shared
 * InkEditorState. While the pointer stays down, positions are converted to logical coordinates. A
 * drawing gesture collects them in state.live. An erase gesture previews the drawing with the hit
 * strokes removed. On release, an erase is committed against the drawing captured at the start,
 * and a stroke is committed only if the encoded result fits within budget; otherwise state.full is
 * set.
 */
package org.dortador.project.ui.notes.ink

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import kotlin.math.hypot

/**
 * The drawing gesture: a stylus or mouse always draws; a finger draws only while fingerDraws is on,
 * which the first stylus contact turns off.
 */
internal suspend fun AwaitPointerEventScope.inkGesture(state: InkEditorState, budget: Int, scale: Float) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val stylus = down.type == PointerType.Stylus || down.type == PointerType.Eraser
    if (stylus && !state.stylusSeen) {
        state.stylusSeen = true
        state.fingerDraws = false
    }
    val drawing = stylus || down.type == PointerType.Mouse || state.fingerDraws
    if (!drawing) return // leave the gesture unconsumed for other handlers
    val erasing = state.erasing || down.type == PointerType.Eraser ||
        (stylus && currentEvent.buttons.isSecondaryPressed)
    down.consume()
    // Kept so the erase can be committed against the pre-gesture drawing; an unchanged reference
    // at the end means nothing was erased.
    val before = state.drawing
    if (erasing) eraseAt(state, scale, down.position) else {
        state.live.clear()
        addPoint(state, scale, stylus, down.position, down.pressure)
    }
    while (true) {
        val event = awaitPointerEvent()
        // Only the first pointer is followed; the gesture ends when its change disappears or is
        // released.
        val change = event.changes.find { change -> change.id == down.id } ?: break
        if (!change.pressed) break
        // Batched historical samples are replayed first so fast moves keep their intermediate
        // points; they reuse the current change's pressure.
        for (h in change.historical) {
            if (erasing) eraseAt(state, scale, h.position) else addPoint(state, scale, stylus, h.position, change.pressure)
        }
        if (erasing) eraseAt(state, scale, change.position) else addPoint(state, scale, stylus, change.position, change.pressure)
        change.consume()
    }
    if (erasing) {
        if (state.drawing !== before) state.commit(state.drawing, before)
        return
    }
    val points = state.live.toList()
    state.live.clear()
    if (points.isEmpty()) return
    val stroke = InkStroke(state.tool, state.color, state.width, points)
    var next = state.drawing.with(state.drawing.strokes + stroke)
    // For example, with height 1000 a stroke whose bounds[3] is 900 exceeds 850 and grows the
    // canvas.
    if (stroke.bounds[3] > next.height - 150f) next = next.taller()
    // On overflow the stroke is dropped, since live was already cleared.
    if (InkCodec.encode(next).length > budget) {
        state.full = true
        return
    }
    state.commit(next)
}

/** Screen position to the canvas's logical coordinates. */
private fun logical(scale: Float, offset: Offset) = Offset(offset.x / scale, offset.y / scale)

/** The pressure a sample carries: a stylus's own, a constant for anything without one. */
private fun pressureOf(stylus: Boolean, pressure: Float) =
    if (stylus) pressure.coerceIn(0.05f, 1f) else 0.75f

private fun eraseAt(state: InkEditorState, scale: Float, offset: Offset) {
    val p = logical(scale, offset)
    val kept = state.drawing.strokes.filterNot { it.hits(p) }
    if (kept.size != state.drawing.strokes.size) state.preview(state.drawing.with(kept))
}

private fun addPoint(state: InkEditorState, scale: Float, stylus: Boolean, offset: Offset, pressure: Float) {
    val p = logical(scale, offset)
    val last = state.live.lastOrNull()
    // With scale 2, a one-pixel move is 0.5 logical units and is skipped.
    if (last != null && hypot(p.x - last.x, p.y - last.y) < 0.8f) return // skip points too close to the last one
    state.live.add(InkPoint(p.x, p.y, pressureOf(stylus, pressure)))
}
