package org.dortador.project.ui.today

import org.dortador.project.ui.settings.SettingsDrawerState

/** Opens the settings drawer from the expanded Today layout. */
internal fun todayExpandedDrawerOpen(drawer: SettingsDrawerState): () -> Unit = drawer::open
