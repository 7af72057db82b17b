/*
 * Keeps one LazyItemScope lambda that renders an empty-state item, a clock icon with French text
 * saying no cycle is recorded yet.
 */
package org.dortador.project.ui.backup

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.dortador.project.ui.TeddEmptyState

internal object BackupTabsEmptyStates {
  val noCyclesItem: @Composable LazyItemScope.() -> Unit = {
    TeddEmptyState(
      "Aucun cycle enregistré",
      message = "L'historique se remplit à la première synchronisation.",
      icon = "clock",
    )
  }
}
