/*
 * Callback object with no arguments; invoking it calls open on the drawer state it was given.
 */
package org.dortador.project.ui.relations

import org.dortador.project.ui.settings.SettingsDrawerState

/** Opens the settings drawer. */
internal class OpenSettingsDrawer(private val drawer: SettingsDrawerState) : () -> Unit {
    override fun invoke() { drawer.open() }
}
