/*
 * Returns TeddTokens.limeStrong when on is true, TeddTokens.line otherwise.
 */
package org.dortador.project.ui.finance

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.dortador.project.ui.TeddTokens

/**
 * The color argument is never read.
 */
internal object ChoiceGridColor {
    @Composable
    operator fun invoke(
        color: Any?,
        on: Boolean,
    ): Color = if (on) TeddTokens.limeStrong else TeddTokens.line
}
