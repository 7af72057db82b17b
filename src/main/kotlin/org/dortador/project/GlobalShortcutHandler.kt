package org.dortador.project

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

import org.dortador.project.ui.nav.Section

/**
 * App-wide keyboard shortcuts: may open the command palette or switch the current section.
 *
 * Returns whether the event was consumed.
 */
internal class GlobalShortcutHandler(
    private val paletteOpen: MutableState<Boolean>,
    private val section: MutableState<Section>,
) : (KeyEvent) -> Boolean {
    /**
     * The result is handleGlobalShortcut's consumed flag. The palette callback only opens the
     * palette and never closes it.
     */
    override fun invoke(event: KeyEvent): Boolean = handleGlobalShortcut(
        event,
        { paletteOpen.value = true },
        { section.value = it },
    )
}
