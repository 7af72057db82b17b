package org.dortador.project.ui.portfolio

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * Shared icon lambdas used by the collection parts (list, edit and delete
 * buttons), all tinted with the muted ink token.
 */
object RecueilPartsSingletons {
    val listIcon: @Composable () -> Unit = {
        TeddIcon("list", size = 16.dp, tint = TeddTokens.inkMuted)
    }

    val editIcon1: @Composable () -> Unit = {
        TeddIcon("edit", size = 14.dp, tint = TeddTokens.inkMuted)
    }

    val trashIcon1: @Composable () -> Unit = {
        TeddIcon("trash", size = 14.dp, tint = TeddTokens.inkMuted)
    }

    /**
     * Delete icons here come in 14.dp and 16.dp, so choose the property by size, not by its
     * number.
     */
    val trashIcon2: @Composable () -> Unit = {
        TeddIcon("trash", size = 16.dp, tint = TeddTokens.inkMuted)
    }

    /**
     * This is the same icon as editIcon1, but a separate instance with its own getter.
     */
    val editIcon2: @Composable () -> Unit = {
        TeddIcon("edit", size = 14.dp, tint = TeddTokens.inkMuted)
    }

    val trashIcon3: @Composable () -> Unit = {
        TeddIcon("trash", size = 14.dp, tint = TeddTokens.inkMuted)
    }
}
