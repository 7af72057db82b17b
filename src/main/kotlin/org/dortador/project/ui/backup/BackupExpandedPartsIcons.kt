/*
 * Stores composable lambdas once, as object properties, so callers reuse the same instances.
 */
package org.dortador.project.ui.backup

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

internal object BackupExpandedPartsIcons {
  /**
   * Takes no parameters, so it fits any no-argument composable slot.
   */
  val closeIcon: @Composable () -> Unit = {
    TeddIcon("x", size = 16.dp, tint = TeddTokens.inkMuted)
  }

  // Contenu vide.
  val emptyContent: @Composable () -> Unit = {}
}
