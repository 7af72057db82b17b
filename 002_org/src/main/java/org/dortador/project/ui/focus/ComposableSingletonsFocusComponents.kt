package org.dortador.project.ui.focus

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * These match the compact check and calendar icons exactly; keep the two files in step.
 */
internal val componentsCheckIcon: @Composable () -> Unit = { TeddIcon("check", size = 12.dp, color = TeddTokens.onAction, stroke = 2.4.dp) }

internal val componentsCalendarIcon: @Composable () -> Unit = { TeddIcon("calendar", size = 12.dp, color = TeddTokens.inkMuted) }
