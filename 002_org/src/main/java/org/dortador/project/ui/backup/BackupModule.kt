package org.dortador.project.ui.backup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import org.dortador.project.ui.TeddTokens

/**
 * Equality and copy cover only the constructor fields, so color is derived on each read and never
 * compared.
 */
data class BackupModule(
  val id: String,
  val name: String,
  val icon: String,
  val enabled: Boolean,
  val sizeKb: Int,
  val rowCount: Int = 0,
) {
  /** Color of the matching backup domain, or muted ink when no domain has this id. */
  val color: Color
    @Composable @ReadOnlyComposable get() = BACKUP_DOMAINS.firstOrNull { it.id == id }?.color ?: TeddTokens.inkMuted
}
