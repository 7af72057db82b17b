/*
 * Stores reusable composable lambdas that each draw one fixed icon, so they can be passed into
 * slot parameters.
 */
package org.dortador.project.ui.focus

import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * Matches componentsCheckIcon argument for argument, so a change to one should be made to both.
 */
internal val compactCheckIcon: @Composable () -> Unit = { TeddIcon("check", Modifier, 12.dp, TeddTokens.onAction, 2.4.dp) }

internal val compactCalendarIcon: @Composable () -> Unit = { TeddIcon("calendar", Modifier, 12.dp, TeddTokens.inkMuted) }
