package org.dortador.project.ui.relations

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * Non-capturing composable lambdas used by the relations screen, kept as
 * single shared instances.
 */
internal val lockIcon: @Composable() () -> Unit =
    @Composable{
        TeddIcon("lock",size = 16.dp,tint = TeddTokens.inkMuted)
    }

/**
 * Draws exactly what lockIcon draws, but changing one does not change the other.
 */
internal val secondLockIcon: @Composable() () -> Unit =
    @Composable{
        TeddIcon("lock",size = 16.dp,tint = TeddTokens.inkMuted)
    }
