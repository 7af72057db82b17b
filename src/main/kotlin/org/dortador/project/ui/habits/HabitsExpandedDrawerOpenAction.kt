/*
 * Function object that calls open on the held settings drawer state each time it is invoked, and
 * keeps no state beyond that reference.
 */
package org.dortador.project.ui.habits

import org.dortador.project.ui.settings.SettingsDrawerState

private class HabitsExpandedDrawerOpenAction(
    private val drawerState: SettingsDrawerState,
) : () -> Unit {
    override fun invoke() {
        drawerState.open()
    }
}
