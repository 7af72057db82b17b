/*
 * Each icon is a composable lambda stored in a val of a singleton object, so it is created once
 * and every caller gets the same instance to pass wherever a slot expects @Composable () -> Unit.
 */
package org.dortador.project.ui.portfolio

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * Shared icon lambdas used by the portfolio editors (back chevron, add and
 * delete buttons), all tinted with the muted ink token.
 */
object PortfolioEditorsSingletons {
    /**
     * The back chevron is the largest icon here, at 14 dp.
     */
    val backIcon: @Composable () -> Unit = {
        TeddIcon("chevron-left", size = 14.dp, tint = TeddTokens.inkMuted)
    }

    val addLinkIcon: @Composable () -> Unit = {
        TeddIcon("plus", size = 11.dp, tint = TeddTokens.inkMuted)
    }

    val removeLinkIcon: @Composable () -> Unit = {
        TeddIcon("trash", size = 13.dp, tint = TeddTokens.inkMuted)
    }

    /**
     * Draws the same plus glyph at the same 11 dp as addLinkIcon, but is kept as its own property.
     */
    val addImageIcon: @Composable () -> Unit = {
        TeddIcon("plus", size = 11.dp, tint = TeddTokens.inkMuted)
    }

    val plusIcon3: @Composable () -> Unit = {
        TeddIcon("plus", size = 11.dp, tint = TeddTokens.inkMuted)
    }

    val removeImageIcon: @Composable () -> Unit = {
        TeddIcon("trash", size = 13.dp, tint = TeddTokens.inkMuted)
    }

    val plusIcon4: @Composable () -> Unit = {
        TeddIcon("plus", size = 11.dp, tint = TeddTokens.inkMuted)
    }

    /**
     * This trash icon is 12 dp, one step smaller than the 13 dp removal icons.
     */
    val trashIcon3: @Composable () -> Unit = {
        TeddIcon("trash", size = 12.dp, tint = TeddTokens.inkMuted)
    }
}
