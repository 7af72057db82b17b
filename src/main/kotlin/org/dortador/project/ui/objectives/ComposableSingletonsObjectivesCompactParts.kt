/*
 * Holds one reusable composable: a muted 18.dp search glyph, created once for use as icon content.
 */
package org.dortador.project.ui.objectives

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

internal val searchIcon: @Composable () -> Unit = {
  TeddIcon(name = "search", size = 18.dp, tint = TeddTokens.inkMuted)
}
