package org.dortador.project.ui.finance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import org.dortador.project.ui.TeddTokens

/** Swatch color: the color held in `colorState` when on, otherwise the sunken surface. */
private class AccountEditPanelColorSelected(private val colorState: MutableState<String>) {
    /**
     * The `color` parameter is ignored: a selected swatch shows the current state color, which
     * must be hex without `#`.
     */
    @Composable
    operator fun invoke(
        color: String,
        on: Boolean,
    ): Color = if (on) parseFinHex("#" + colorState.value) else TeddTokens.surfaceSunken
}
