package org.dortador.project.ui.today

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * Same 13dp size, ink colour and 2.4dp stroke as PlayIcon; change both together.
 */
@Composable
private fun PlusIcon() = TeddIcon("plus", size = 13.dp, color = TeddTokens.ink, strokeWidth = 2.4.dp)

@Composable
private fun PlayIcon() = TeddIcon("play", size = 13.dp, color = TeddTokens.ink, strokeWidth = 2.4.dp)
