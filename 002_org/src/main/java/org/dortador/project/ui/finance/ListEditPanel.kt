package org.dortador.project.ui.finance

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

private val trashIcon: @Composable () -> Unit = { TeddIcon("trash", size = 13.dp, color = TeddTokens.onAction, strokeWidth = 2.dp) }

/**
 * Identical to MarkItemDonePanel.kt's checkIcon; each file keeps its own private copy.
 */
private val checkIcon: @Composable () -> Unit = { TeddIcon("check", size = 13.dp, color = TeddTokens.onAction, strokeWidth = 2.2.dp) }
