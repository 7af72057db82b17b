package org.dortador.project.ui.backup

/** Status glyph of a stat tile. */
internal enum class Signal {
  None,
  Ok,
  Warn,
}
