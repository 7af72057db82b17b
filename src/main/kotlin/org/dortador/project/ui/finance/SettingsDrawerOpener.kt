package org.dortador.project.ui.finance

import org.dortador.project.ui.settings.SettingsDrawerState

/** Callback qui ouvre le tiroir des paramètres. */
fun SettingsDrawerState.settingsDrawerOpener(): () -> Unit = this::open
