/*
 * Describes a backup domain that groups sync entity kinds, with a theme colour chosen from its id.
 */
package org.dortador.project.ui.backup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import org.dortador.project.sync.EntityKind
import org.dortador.project.ui.TeddTokens

/** A backup domain (design module) with the sync entities it compiles. */
data class BackupDomain(
    val id: String,
    val name: String,
    val icon: String,
    val entities: List<EntityKind>,
) {
    /**
     * Maps the id to a TeddTokens module colour; d_proj and d_obj share the goals colour, and any
     * other id gets the muted ink colour.
     */
    val color: Color
        @Composable @ReadOnlyComposable @JvmName("getColor")
        get() = when (id) {
            "d_proj", "d_obj" -> TeddTokens.modGoals
            "d_portfolio" -> TeddTokens.modPortfolio
            "d_finance" -> TeddTokens.modFinance
            "d_focus" -> TeddTokens.modFocus
            "d_notes" -> TeddTokens.modNotes
            else -> TeddTokens.inkMuted
        }
}
