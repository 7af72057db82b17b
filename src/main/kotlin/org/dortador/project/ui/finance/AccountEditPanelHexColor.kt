package org.dortador.project.ui.finance

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Parses the given hex color (without leading `#`). */
private object AccountEditPanelHexColor {
    /**
     * `on` is ignored; `color` must be hex without the leading `#`.
     */
    @Composable
    operator fun invoke(
        color: String,
        on: Boolean,
    ): Color = parseFinHex("#" + color)
}
