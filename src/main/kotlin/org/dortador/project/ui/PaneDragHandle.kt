package org.dortador.project.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange

/**
 * Poignée de redimensionnement du panneau latéral : chaque geste signale son
 * début, chaque déplacement horizontal (en px), puis sa fin.
 */
@Composable
internal fun PaneHandle(
    onStart: () -> Unit,
    onEnd: () -> Unit,
    onDrag: (Float) -> Unit,
) {
    Box(
        modifier = Modifier.pointerInput(Unit) {
            awaitEachGesture {
                // Un appui déjà consommé démarre quand même le drag.
                val down = awaitFirstDown(requireUnconsumed = false)
                // Fires on press, even if no movement follows.
                onStart()
                // Returns when the pointer lifts or the gesture is cancelled. onEnd runs after
                // either. Each dx is the change since the previous event, not since the press.
                horizontalDrag(down.id) { change ->
                    val dx = change.positionChange().x
                    // Consumed so an enclosing scroll or drag does not also move with the handle.
                    change.consume()
                    onDrag(dx)
                }
                onEnd()
            }
        },
    )
}
