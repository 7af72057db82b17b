package org.dortador.project.ui.relations

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * Non-capturing composable lambdas used by the relations parts, kept as
 * single shared instances.
 */
public val closeIcon: @Composable() () -> Unit =
    @Composable{
        // Defined once at top level, so every use passes the same lambda instance.
        TeddIcon("x",size = 16.dp,tint = TeddTokens.inkMuted)
    }
