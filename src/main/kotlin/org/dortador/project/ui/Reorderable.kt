package org.dortador.project.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Long-press-then-drag reordering for a vertical column:
 *
 * 1. A drag only starts after a long press (via the gesture detector's long-press handling).
 * 2. **No swapping the moment you cross into the next item** — here we only buffer the would-be swap
 *    while dragging and commit it on drop.
 * 3. A tap that follows a drop-swap. We set [ReorderableState.recentlyDropped] after any drop/cancel;
 *    rows can gate their click handlers on it so a stray tap on the freshly-swapped position is ignored.
 * 4. The dragged row is offset by the accumulated drag deltas from its own position, so it does not
 *    jump while being dragged.
 */
class ReorderableState {
    internal var draggingKey by mutableStateOf<Any?>(null)
    internal var dragOffsetY by mutableFloatStateOf(0f)
    /**
     * -1 means no drag is active. reset() restores this value.
     */
    var dragStartIndex = -1
    var hoverIndex = -1
    internal val itemHeights = mutableMapOf<Any, Int>()

    /** True for ~100ms after a drop or cancel; consumers should ignore taps during that window. */
    internal var recentlyDropped by mutableStateOf(false)

    val isDragging: Boolean get() = draggingKey != null

    internal fun startDrag(key: Any, index: Int) {
        draggingKey = key
        dragStartIndex = index
        hoverIndex = index
        dragOffsetY = 0f
    }

    internal fun updateDrag(deltaY: Float, itemCount: Int) {
        dragOffsetY += deltaY
        if (dragStartIndex in 0 until itemCount) {
            // An empty map averages to NaN and all-zero heights give 0, so hoverIndex stays
            // unchanged until at least one row has a positive measured height.
            val avg = itemHeights.values.average().takeIf { !it.isNaN() && it > 0 }
            if (avg != null) {
                // Offset in rows, rounded to nearest: with an average height of 100 px and an
                // offset of 260 px, n = 3, so a drag starting at index 1 hovers at index 4,
                // clamped to itemCount - 1. Negative offsets move upward.
                val n = kotlin.math.round(dragOffsetY / avg).toInt()
                hoverIndex = (dragStartIndex + n).coerceIn(0, itemCount - 1)
            }
        }
    }

    /** Returns the swap to commit (From, To) when the drop position differs from the start, or null. */
    internal fun endDrag(): Pair<Int, Int>? {
        // The >= 0 check makes an end without a prior start (both indices -1) return null.
        val swap = if (hoverIndex != dragStartIndex && hoverIndex >= 0) dragStartIndex to hoverIndex else null
        // State is cleared before the swap is returned, so onReorder runs with no drag active.
        reset()
        return swap
    }

    internal fun cancelDrag() = reset()

    private fun reset() {
        draggingKey = null
        dragStartIndex = -1
        hoverIndex = -1
        dragOffsetY = 0f
    }
}

@Composable
fun rememberReorderableState(): ReorderableState = remember { ReorderableState() }

/**
 * Renders [items] in a Column, passing each row a handle modifier that starts a long-press-then-drag.
 *
 * Use [onReorder] to perform the actual move — it's invoked once per drop with the source and
 * target indices, and never when the row is dropped at its start position.
 */
@Composable
fun <T> ReorderableColumn(
    items: List<T>,
    keyOf: (T) -> Any,
    state: ReorderableState,
    onReorder: (fromIndex: Int, toIndex: Int) -> Unit,
    modifier: Modifier = Modifier,
    itemContent: @Composable (index: Int, item: T, handleModifier: Modifier) -> Unit,
) {
    val scope = rememberCoroutineScope()
    Column(modifier = modifier) {
        items.forEachIndexed { index, item ->
            val key = keyOf(item)
            val isDragging = state.draggingKey == key
            // Keyed on items.size so the detector restarts when the count changes and updateDrag
            // clamps against the current size.
            val handleModifier = Modifier.pointerInput(key, items.size) {
                detectDragGesturesAfterLongPress(
                    onDragStart = { state.startDrag(key, index) },
                    onDragEnd = {
                        val swap = state.endDrag()
                        if (swap != null) {
                            onReorder(swap.first, swap.second)
                        }
                        state.recentlyDropped = true
                        scope.launch {
                            // Taps are ignored for 100 ms after a drop.
                            delay(100)
                            state.recentlyDropped = false
                        }
                    },
                    onDragCancel = {
                        state.cancelDrag()
                        // Also flash the guard so any tap that arrives together with the cancel
                        // (or a frame later) is swallowed.
                        state.recentlyDropped = true
                        scope.launch { delay(100); state.recentlyDropped = false }
                    },
                    onDrag = { change, delta ->
                        change.consume()
                        state.updateDrag(delta.y, items.size)
                    },
                )
            }
            // Heights are stored per key and feed the average used by updateDrag.
            val heightModifier = Modifier.onGloballyPositioned { coords ->
                state.itemHeights[key] = coords.size.height
            }
            // Offset by the accumulated drag so the row visibly follows the finger. The
            // hoverIndex still drives the commit-on-drop swap.
            val itemModifier = if (isDragging) {
                // A graphics-layer translation moves only the drawing, so sibling rows keep their
                // layout and the measured height is unaffected. zIndex draws the row above its
                // neighbours.
                heightModifier.graphicsLayer {
                    translationY = state.dragOffsetY
                }.zIndex(1f)
            } else heightModifier

            Box(modifier = itemModifier) {
                itemContent(index, item, handleModifier)
            }
        }
    }
}
