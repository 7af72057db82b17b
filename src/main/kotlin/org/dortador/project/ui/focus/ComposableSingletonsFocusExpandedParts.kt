/*
 * Defines one reusable composable lambda that draws the settings icon with 16.dp and the muted ink
 * token.
 */
package org.dortador.project.ui.focus

import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

internal val expandedSettingsIcon: @Composable () -> Unit = { TeddIcon("settings", Modifier, 16.dp, TeddTokens.inkMuted) }
