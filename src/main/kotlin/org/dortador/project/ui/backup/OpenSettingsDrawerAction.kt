/*
 * Wraps opening the settings drawer as a no-argument callback object.
 */
package org.dortador.project.ui.backup

import org.dortador.project.ui.settings.SettingsDrawerState

internal class OpenSettingsDrawerAction(
  private val receiver: SettingsDrawerState,
) : () -> Unit {
  override fun invoke() {
    receiver.open()
  }
}
