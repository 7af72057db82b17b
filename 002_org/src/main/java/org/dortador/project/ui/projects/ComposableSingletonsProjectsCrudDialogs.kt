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
 * Note: the number in each `lambda<number>Shared` field is the Compose group key
 * of that call site; the 5 icon lambdas of the CRUD dialogs live here.
 */
object ComposableSingletonsProjectsCrudDialogs {
  val lambda1797124501Shared: @Composable () -> Unit = { TeddIcon("edit", Modifier, 13.dp, TeddTokens.inkMuted); }

  val lambda1094752542Shared: @Composable () -> Unit = { TeddIcon("trash", Modifier, 13.dp, TeddTokens.inkMuted); }

  /**
   * Tinted onAction with a heavier 2.2 stroke, unlike the inkMuted edit and trash icons.
   */
  val lambda1172726371Shared: @Composable () -> Unit = { TeddIcon("plus", Modifier, 13.dp, TeddTokens.onAction, 2.2f.dp); }

  /**
   * Rotating the plus glyph by 45 degrees makes it draw as an X; it is 14 dp, one larger than the
   * other icons.
   */
  val lambda711958532Shared: @Composable () -> Unit = { Box(Modifier.rotate(45.0f)) { TeddIcon("plus", Modifier, 14.dp, TeddTokens.inkMuted, 1.8f.dp); } }

  /**
   * Uses the same size, tint and stroke as the plus icon, so both glyphs match.
   */
  val lambda1823764Shared: @Composable () -> Unit = { TeddIcon("check", Modifier, 13.dp, TeddTokens.onAction, 2.2f.dp); }
}
