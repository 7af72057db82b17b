/*
 * Holds the same two icon lambdas as the compact parts, under their own names.
 */
package org.dortador.project.ui.focus

import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * Passes an extra trailing dp argument that the calendar icon below leaves out.
 */
internal val componentsCheckIcon: @Composable () -> Unit = { TeddIcon("check", Modifier, 12.dp, TeddTokens.onAction, 2.4.dp) }

internal val componentsCalendarIcon: @Composable () -> Unit = { TeddIcon("calendar", Modifier, 12.dp, TeddTokens.inkMuted) }
