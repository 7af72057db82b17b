/*
 * Adapts a settings drawer state into a no-argument function, so it can be passed wherever a plain
 * click callback is expected.
 */
package org.dortador.project.ui.portfolio

import org.dortador.project.ui.settings.SettingsDrawerState

/** Ouvre le tiroir des paramètres. */
internal class OpenSettingsDrawer(
    private val drawerState: SettingsDrawerState,
) : () -> Unit {
    override fun invoke() {
        drawerState.open()
    }
}
