package org.dortador.project.ui.focus

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import org.dortador.project.ui.TeddTokens

/**
 * Métadonnées d'affichage d'une action.
 */
data class ItemMeta(
    val title: String,
    /** Libellé court pour le chip : "OBJ", "PRJ", "EX", "EX·T". */
    val sourceLabel: String,
    /** Phrase courte expliquant la source (carte du focus). */
    val context: String,
    val minutes: Int? = null,
) {
    /** Couleur du chip selon la source. */
    val color: Color
        /**
         * Only reads theme values, so it is a read-only composable getter and works only inside
         * composition. "EX" and "EX·T" share the warning colour, and any other label, including an
         * empty one, falls back to the quick-group colour.
         */
        @Composable @ReadOnlyComposable @JvmName("getColor") get() = when (sourceLabel) {
            "OBJ" -> FocusV2.groupObjective
            "PRJ" -> FocusV2.groupProject
            "EX", "EX·T" -> TeddTokens.warning
            else -> FocusV2.groupQuick
        }
}
