package org.dortador.project.ui.notes.ink

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import kotlin.math.hypot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.ui.TeddTokens

// ---- In-app handwriting editor ----------------------------------------------
// ---- Eraser -----------------------------------------------------------------

/** Whether [stroke] comes within 14 units (plus half its own width) of point p. */
private fun hits(stroke: InkStroke, p: Offset): Boolean {
    val b = stroke.bounds
    // Bounding-box reject before the per-segment distance work.
    val r = 14f
    if (p.x < b[0] - r || p.x > b[2] + r ||
        p.y < b[1] - r || p.y > b[3] + r
    ) return false
    // The stroke's half width is added, so a stroke of width 6 counts as hit within 17.
    val reach = r + stroke.width / 2f
    val pts = stroke.points
    // A single-point stroke has no segments, so it is tested as a dot; an empty stroke falls
    // through the loop and returns false.
    if (pts.size == 1) return hypot((pts[0].x - p.x), (pts[0].y - p.y)) <= reach
    for (i in 1 until pts.size) {
        if (segmentDistance(p, pts[i - 1], pts[i]) <= reach) return true
    }
    return false
}

private fun segmentDistance(p: Offset, a: InkPoint, b: InkPoint): Float {
    val dx = b.x - a.x
    val dy = b.y - a.y
    val len2 = dx * dx + dy * dy
    // A zero-length segment would divide by zero, so it collapses to point a. The clamp keeps the
    // nearest point on the segment: with a=(0,0), b=(10,0), p=(15,3), t is 1.5, clamped to 1,
    // giving hypot(5,3) ≈ 5.83.
    val t = if (len2 == 0f) 0f
    else (((p.x - a.x) * dx + (p.y - a.y) * dy) / len2).coerceIn(0f, 1f)
    val cx = a.x + t * dx
    val cy = a.y + t * dy
    return hypot((p.x - cx), (p.y - cy))
}

// ---- Read flow --------------------------------------------------------------

private fun startReadIfReady(
    state: InkEditorState,
    scope: CoroutineScope,
    reading: MutableState<Boolean>,
    readResult: MutableState<String?>,
) {
    if (reading.value || state.drawing.isEmpty()) return
    // Set before launching so a second tap is refused before the coroutine starts.
    reading.value = true
    scope.launch {
        readInk(
            state = state,
            reading = reading,
            readResult = readResult,
        )
    }
}

private fun commitReadText(
    onReadText: ((InkDrawing, String, Boolean) -> Unit)?,
    state: InkEditorState,
    readResult: MutableState<String?>,
    edited: String,
    replace: Boolean,
) {
    // Cleared first so the dialog closes even if the callback throws.
    readResult.value = null
    onReadText?.invoke(state.drawing, edited, replace)
}

// ---- Content ----------------------------------------------------------------

@Composable
private fun inkEditorContent(
    state: InkEditorState,
    onDelete: () -> Unit,
    onClose: (InkDrawing) -> Unit,
    read: () -> Unit,
    budget: Int,
    reading: MutableState<Boolean>,
    readResult: MutableState<String?>,
    onReadText: ((InkDrawing, String, Boolean) -> Unit)?,
) {
    Column(
        modifier = Modifier.fillMaxSize().background(TeddTokens.bg).safeDrawingPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        InkTopBar(
            state = state,
            onDelete = onDelete,
            onClose = remember(onClose, state) { { onClose(state.drawing) } },
            onRead = read,
            reading = reading.value,
        )
        InkTools(state = state)
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(TeddTokens.line))
        InkPage(state = state, budget = budget, modifier = Modifier.weight(1f))
    }
    readResult.value?.let { text ->
        ReadTextDialog(
            text = text,
            onPlace = remember(onReadText, state) {
                { edited, replace -> commitReadText(onReadText, state, readResult, edited, replace) }
            },
            onClose = remember { { readResult.value = null } },
        )
    }
}
