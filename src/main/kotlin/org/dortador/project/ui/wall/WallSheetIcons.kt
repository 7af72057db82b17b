/*
 * Shared composable lambda that draws a 16 dp x icon in the muted ink tint.
 */
package org.dortador.project.ui.wall

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * As a top-level val, every caller passes the same lambda object.
 */
internal val closeSheetIcon: @Composable () -> Unit = {
	TeddIcon("x", size = 16.dp, tint = TeddTokens.inkMuted)
}
