package org.dortador.project.ui.finance

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * Same definition as ListEditPanel.kt's checkIcon, kept private to each file.
 */
private val checkIcon: @Composable () -> Unit = { TeddIcon("check", size = 13.dp, color = TeddTokens.onAction, strokeWidth = 2.2.dp) }
