package org.dortador.project.ui.finance

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.dortador.project.ui.TeddTokens

/** Ink when on, otherwise the given hex color at half opacity. */
private object AccountEditPanelDimmedColor {
    /**
     * Unselected swatches show their own hue at alpha 0.5; `color` must omit `#`.
     */
    @Composable
    operator fun invoke(
        color: String,
        on: Boolean,
    ): Color = if (on) TeddTokens.ink else parseFinHex("#" + color).copy(alpha = 0.5f)
}
