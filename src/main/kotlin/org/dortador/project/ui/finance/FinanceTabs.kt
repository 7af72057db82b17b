package org.dortador.project.ui.finance

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * File-private, so LoansSection.kt can declare its own plusIcon, drawn in ink.
 */
private val plusIcon: @Composable () -> Unit = { TeddIcon("plus", size = 12.dp, color = TeddTokens.inkMuted) }
