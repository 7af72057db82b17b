package org.dortador.project.ui.focus

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * Top-level val, so every use shares one lambda instance instead of creating one per call.
 */
internal val compactCheckIcon: @Composable () -> Unit = { TeddIcon("check", size = 12.dp, color = TeddTokens.onAction, stroke = 2.4.dp) }

internal val compactCalendarIcon: @Composable () -> Unit = { TeddIcon("calendar", size = 12.dp, color = TeddTokens.inkMuted) }
