package org.dortador.project.ui.wall

import org.dortador.project.ui.settings.SettingsDrawerState

/** A callback that opens the settings drawer. */
fun wallSettingsDrawerOpen(drawer: SettingsDrawerState): () -> Unit =
    { drawer.open() }
