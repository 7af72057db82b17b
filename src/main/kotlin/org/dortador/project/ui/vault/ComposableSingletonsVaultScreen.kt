/*
 * Keeps the vault screen's fixed composable lambdas as values of one object, so every reference
 * gets the same lambda instance rather than a newly built one.
 */
package org.dortador.project.ui.vault

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

internal object ComposableSingletonsVaultScreen {
  val unavailable: @Composable () -> Unit = @Composable {
    Unavailable()
  }

  /**
   * The ColumnScope receiver means this fits only where a column content slot is expected.
   */
  val openingText: @Composable ColumnScope.() -> Unit = @Composable {
    Text("Ouverture…", color = TeddTokens.inkMuted, style = TeddType.body)
  }

  /**
   * Matches the trash icon's 16 dp size and muted ink colour.
   */
  val lockIcon: @Composable () -> Unit = @Composable {
    TeddIcon(name = "lock", size = 16.dp, color = TeddTokens.inkMuted)
  }

  val trashIcon: @Composable () -> Unit = @Composable {
    TeddIcon(name = "trash", size = 16.dp, color = TeddTokens.inkMuted)
  }
}
