/*
 * Holds reusable icon slots: each top-level value is a parameterless composable that draws one
 * TeddIcon by glyph name, size, tint and sometimes stroke width. Because they are top-level vals,
 * each lambda is created once and can be passed unchanged wherever icon content is expected.
 */
package org.dortador.project.ui.objectives

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

// A "plus" turned by 45 degrees, shown as a close mark.
internal val closeIcon: @Composable () -> Unit = {
  Box(modifier = Modifier.rotate(45f)) {
    TeddIcon(name = "plus", size = 14.dp, tint = TeddTokens.inkMuted, strokeWidth = 1.8.dp)
  }
}

internal val deleteIcon: @Composable () -> Unit = {
  TeddIcon(name = "trash", size = 13.dp, tint = TeddTokens.inkMuted)
}

/**
 * This is the only icon here tinted TeddTokens.onAction, and its 2.2.dp stroke is the heaviest in
 * this file.
 */
internal val confirmIcon: @Composable () -> Unit = {
  TeddIcon(name = "check", size = 13.dp, tint = TeddTokens.onAction, strokeWidth = 2.2.dp)
}

internal val addIcon: @Composable () -> Unit = {
  TeddIcon(name = "plus", size = 12.dp, tint = TeddTokens.ink)
}

internal val deleteItemIcon: @Composable () -> Unit = {
  TeddIcon(name = "trash", size = 13.dp, tint = TeddTokens.inkMuted)
}

internal val addItemIcon: @Composable () -> Unit = {
  TeddIcon(name = "plus", size = 12.dp, tint = TeddTokens.ink)
}

/**
 * This is the same trash glyph as deleteIcon, one step smaller at 12.dp.
 */
internal val deleteSmallIcon: @Composable () -> Unit = {
  TeddIcon(name = "trash", size = 12.dp, tint = TeddTokens.inkMuted)
}
