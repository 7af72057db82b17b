package org.dortador.project.ui.projects

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Enter-to-commit for the add-task text field: runs [onAdd] on an Enter or
 * numpad Enter key-down and reports the event as handled.
 */
internal class ProjectListViewEnterKeyHandler(
    private val onAdd: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down is handled, so one press adds once.
        if (event.type != KeyEventType.KeyDown) return false
        // Other keys return false, so the text field still receives them.
        if (event.key != Key.Enter && event.key != Key.NumPadEnter) return false
        onAdd()
        return true
    }
}
