package org.dortador.project.ui.backup

/**
 * Private, so only code in this same file can use it.
 */
private enum class Signal {
  None,
  Ok,
  Warn,
}
