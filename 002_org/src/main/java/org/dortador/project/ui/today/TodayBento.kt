package org.dortador.project.ui.today

import androidx.compose.runtime.Composable
import org.dortador.project.ui.TeddTag

/**
 * Hard-coded French label and check icon, not taken from string resources.
 */
@Composable
private fun BentoTag() {
  TeddTag(text = "Aujourd'hui", icon = "check")
}
