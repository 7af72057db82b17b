package org.dortador.project.ui.focus

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import org.dortador.project.ui.TeddTokens

// Group accent colours of the focus hub, taken from TeddTokens.
object FocusV2 {
    /**
     * Getters, so each read goes through TeddTokens inside the calling composition.
     */
    val groupQuick @Composable @ReadOnlyComposable get() = TeddTokens.inkMuted
    val groupProject @Composable @ReadOnlyComposable get() = TeddTokens.modPortfolio
    val groupObjective @Composable @ReadOnlyComposable get() = TeddTokens.modGoals
}
