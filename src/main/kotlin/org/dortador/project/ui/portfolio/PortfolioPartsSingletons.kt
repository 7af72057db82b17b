package org.dortador.project.ui.portfolio

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/** Shared icon lambda used by the portfolio parts (delete button). */
object PortfolioPartsSingletons {
    /**
     * Every use shares this single lambda instance, which is created when the object initializes.
     */
    val trashIcon: @Composable () -> Unit = {
        TeddIcon("trash", size = 16.dp, tint = TeddTokens.inkMuted)
    }
}
