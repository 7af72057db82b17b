/*
 * Wraps a SettingsDrawerState receiver as a zero-argument function reference whose invoke calls
 * its open(), with metadata naming that method.
 */
package org.dortador.project.ui.card

import kotlin.jvm.internal.FunctionReferenceImpl
import org.dortador.project.ui.settings.SettingsDrawerState

/**
 * Référence liée à `SettingsDrawerState.open`.
 */
private class SettingsDrawerOpenFunction(
  receiver: Any,
) : FunctionReferenceImpl(0, receiver, SettingsDrawerState::class.java, "open", "open()V", 0), () -> Any? {
  /**
   * Casts the stored receiver back, so any receiver that is not a SettingsDrawerState throws
   * ClassCastException here.
   */
  override operator fun invoke(): Any? = (this.receiver as SettingsDrawerState).open()
}
