/*
 * Key handler that calls the add callback on Enter and reports the event as consumed.
 */
package org.dortador.project.ui.relations

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class TasteCardEnterKey(private val add: () -> Unit) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only the KeyDown of Enter counts, so releasing the key adds nothing; any other event
        // returns false and is not consumed.
        if (event.key != Key.Enter || event.type != KeyEventType.KeyDown) return false
        add()
        return true
    }
}
