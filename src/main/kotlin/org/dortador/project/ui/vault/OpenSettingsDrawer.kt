package org.dortador.project.ui.vault

import org.dortador.project.ui.settings.SettingsDrawerState

/**
 * Référence à [SettingsDrawerState.open], passée comme simple `() -> Unit`.
 */
internal class OpenSettingsDrawer(private val receiver: SettingsDrawerState) : () -> Unit {
  override fun invoke() {
    receiver.open()
  }
}
