package org.dortador.project.ui.projects

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * Reusable (singleton) composable instances for [ProjectsCrudDialogs].
 *
 * When a composable lambda captures no variables, the Compose compiler
 * hoists it here so the same instance is reused across every recomposition.
 *
 * Note: the 5 icon lambdas of the CRUD dialogs live here.
 */
object ProjectsCrudDialogsIcons {
  val editIcon: @Composable () -> Unit = { TeddIcon("edit", Modifier, 13.dp, TeddTokens.inkMuted); }

  val trashIcon: @Composable () -> Unit = { TeddIcon("trash", Modifier, 13.dp, TeddTokens.inkMuted); }

  /**
   * Tinted onAction with a heavier 2.2 stroke, unlike the inkMuted edit and trash icons.
   */
  val addIcon: @Composable () -> Unit = { TeddIcon("plus", Modifier, 13.dp, TeddTokens.onAction, 2.2f.dp); }

  /**
   * Rotating the plus glyph by 45 degrees makes it draw as an X; it is 14 dp, one larger than the
   * other icons.
   */
  val closeIcon: @Composable () -> Unit = { Box(Modifier.rotate(45.0f)) { TeddIcon("plus", Modifier, 14.dp, TeddTokens.inkMuted, 1.8f.dp); } }

  /**
   * Uses the same size, tint and stroke as the plus icon, so both glyphs match.
   */
  val confirmIcon: @Composable () -> Unit = { TeddIcon("check", Modifier, 13.dp, TeddTokens.onAction, 2.2f.dp); }
}
