package org.dortador.project.ui.backup

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.dortador.project.ui.TeddEmptyState

internal object ComposableSingletonsBackupTabsKt {
  /**
   * Lazy-list item content for the empty state; it captures nothing, so one instance serves all.
   */
  val lambda_1309856000: @Composable LazyItemScope.() -> Unit = {
    TeddEmptyState(
      "Aucun cycle enregistré",
      message = "L'historique se remplit à la première synchronisation.",
      icon = "clock",
    )
  }
}
