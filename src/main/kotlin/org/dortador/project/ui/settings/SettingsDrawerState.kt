/*
 * Wraps a Boolean MutableState: open and close write it and isOpen reads it, so Compose readers
 * recompose when it changes.
 */
package org.dortador.project.ui.settings

import androidx.compose.runtime.MutableState

/** Drawer open/closed state. */
class SettingsDrawerState(private val backing: MutableState<Boolean>) {
    val isOpen: Boolean get() = backing.value
    fun open() { backing.value = true }
    fun close() { backing.value = false }
}
