package org.dortador.project.ui.vault

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import org.dortador.project.ui.settings.SettingsDrawerState

/**
 * Receiver must be a SettingsDrawerState; otherwise invoke throws ClassCastException.
 */
internal class OpenSettingsDrawer(receiver: Any) : FunctionReferenceImpl(0, receiver, SettingsDrawerState::class.java, "open", "open()V", 0), Function0<Unit> {
  override fun invoke() {
    (receiver as SettingsDrawerState).open()
  }
}
