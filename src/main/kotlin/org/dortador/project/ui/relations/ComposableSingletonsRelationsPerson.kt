/*
 * Holds four icon lambdas for the person view; each draws one TeddIcon at a fixed size and tint,
 * and each is stored once at file level so every use passes the same instance.
 */
package org.dortador.project.ui.relations

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * Non-capturing composable lambdas used by the relation person view, kept as
 * single shared instances.
 */
internal val backIcon: @Composable() () -> Unit =
    @Composable{
        TeddIcon("arrow-left",size = 18.dp,tint = TeddTokens.ink)
    }

internal val editIcon: @Composable() () -> Unit =
    @Composable{
        TeddIcon("edit",size = 16.dp,tint = TeddTokens.inkMuted)
    }

internal val addIcon: @Composable() () -> Unit =
    @Composable{
        TeddIcon("plus",size = 16.dp,tint = TeddTokens.ink)
    }

internal val deleteIcon: @Composable() () -> Unit =
    @Composable{
        // The smallest and faintest of the four, at 14 dp with the subtle tint.
        TeddIcon("trash",size = 14.dp,tint = TeddTokens.inkSubtle)
    }
