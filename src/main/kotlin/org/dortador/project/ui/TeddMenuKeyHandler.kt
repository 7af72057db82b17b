/*
 * Turns key-down events into menu actions, returning true when a key is consumed: Escape
 * dismisses, arrows move the shared active index, and Enter picks the active entry.
 */
package org.dortador.project.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class TeddMenuKeyHandler(
    private val onDismiss: () -> Unit,
    private val shown: List<TeddMenuEntry>,
    private val active: MutableIntState
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Other event types return false, so each press acts only once.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.Escape -> { onDismiss(); true }
            // Arrow keys move the active entry and wrap around at both ends
            Key.DirectionDown -> { if (shown.isNotEmpty()) active.intValue = (active.intValue + 1).mod(shown.size); true }
            // mod keeps the index non-negative: with 5 entries, Up from 0 gives 4.
            Key.DirectionUp -> { if (shown.isNotEmpty()) active.intValue = (active.intValue - 1).mod(shown.size); true }
            Key.Enter, Key.NumPadEnter -> {
                // getOrNull skips the pick when the index is out of range, yet Enter is still
                // consumed.
                shown.getOrNull(active.intValue)?.let { pick(onDismiss, it) }
                true
            }
            else -> false
        }
    }
}
