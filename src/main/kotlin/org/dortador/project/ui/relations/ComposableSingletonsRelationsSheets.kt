package org.dortador.project.ui.relations

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * Non-capturing composable lambdas used by the relations sheets, kept as
 * single shared instances.
 */
public val previousIcon: @Composable() () -> Unit =
    @Composable{
        // Previous and next are mirrored chevrons; keep their size and tint matched.
        TeddIcon("chevron-left",size = 16.dp,tint = TeddTokens.ink)
    }

public val nextIcon: @Composable() () -> Unit =
    @Composable{
        TeddIcon("chevron-right",size = 16.dp,tint = TeddTokens.ink)
    }
