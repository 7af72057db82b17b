/*
 * Wraps a settings drawer state as a no-argument callback that opens that drawer.
 */
package org.dortador.project.ui.notes

import org.dortador.project.ui.settings.SettingsDrawerState

/** Référence à [SettingsDrawerState.open]. */
internal class OpenSettingsDrawer(private val receiver: SettingsDrawerState) : () -> Unit {
    override fun invoke(): Unit = receiver.open()
}
