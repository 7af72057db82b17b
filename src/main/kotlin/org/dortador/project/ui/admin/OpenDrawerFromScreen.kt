/*
 * Same adapter as the body variant: a no-argument function that opens the given drawer.
 */
package org.dortador.project.ui.admin

import org.dortador.project.ui.settings.SettingsDrawerState

internal class OpenDrawerFromScreen(private val receiver: SettingsDrawerState) : () -> Unit {
    override fun invoke() = receiver.open()
}
