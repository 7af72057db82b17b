package org.dortador.project.ui.review

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/** Small plus icon drawn in the ink colour. */
internal val plusIconLambda: @Composable () -> Unit = { TeddIcon("plus", Modifier, 12.dp, TeddTokens.ink) }
