package org.dortador.project.ui.projects

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

/**
 * Card-wide drag-anywhere gesture.
 *
 * A release before any movement past touch-slop counts as a click; movement
 * past touch-slop commits to a drag immediately.
 *
 * Position tracking:
 *  - When the drag starts, the marker is anchored at the card's root position
 *    plus the original press point.
 *  - After that, the per-event position deltas are summed onto the marker.
 *  - Click vs. drag is decided by the distance from the ORIGINAL press.
 *
 * [onDragEnd] runs whenever a started drag ends, including on cancellation.
 */
internal suspend fun AwaitPointerEventScope.kanbanCardGesture(
    slop: Float,
    onClick: () -> Unit,
    cardGlobalPos: MutableState<Offset>,
    dragState: KanbanDragState,
    taskId: String,
    onDragEnd: () -> Unit,
) {
    // requireUnconsumed = false lets the gesture start even when a child has already consumed the
    // press.
    val down = awaitFirstDown(requireUnconsumed = false)
    var dragging = false
    try {
        while (true) {
            val event = awaitPointerEvent()
            // If the original pointer is missing from an event, the gesture ends with no click.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) {
                // A release that something else consumed does not count as a click.
                if (!dragging && !change.isConsumed) onClick()
                break
            }
            if (!dragging) {
                if ((change.position - down.position).getDistance() > slop) {
                    dragging = true
                    dragState.draggingTaskId = taskId
                    // Anchor example: card root at (100, 200) and press at (10, 5) give a marker
                    // at (110, 205).
                    dragState.dragOffsetGlobal = cardGlobalPos.value + down.position
                }
            }
            if (dragging) {
                val delta = change.positionChange()
                dragState.dragOffsetGlobal = dragState.dragOffsetGlobal + delta
                // Consuming each drag move keeps parents and scrollers from also acting on it.
                change.consume()
            }
        }
    } finally {
        // finally also runs when the coroutine is cancelled, so a started drag always ends.
        if (dragging) onDragEnd()
    }
}
