package org.dortador.project.ui.focus

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import org.dortador.project.ui.TeddTokens

/** Rendu résolu d'un bloc. */
data class ItemMeta(
    val title: String,
    val sourceLabel: String,
    val context: String,
    /** Durée en minutes, si connue. */
    val minutes: Int? = null,
) {
    val color: Color
        /**
         * Unknown labels, the empty string included, fall back to groupQuick; "EX" and "EX·T"
         * share the warning color.
         */
        @Composable @ReadOnlyComposable @JvmName("getColor") get() = when (sourceLabel) {
            "OBJ" -> FocusV2.groupObjective
            "PRJ" -> FocusV2.groupProject
            "EX", "EX·T" -> TeddTokens.warning
            else -> FocusV2.groupQuick
        }
}
