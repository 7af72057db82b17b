package org.dortador.project.ui.focus

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import org.dortador.project.ui.TeddTokens

/**
 * V2 — teintes des groupes de blocs.
 */
object FocusV2 {
    /** Groupe OBJECTIF. */
    val groupObjective @Composable @ReadOnlyComposable get() = TeddTokens.modGoals
    /** Groupe PROJET. */
    val groupProject @Composable @ReadOnlyComposable get() = TeddTokens.modPortfolio
    /** Groupe SANS LIEN. */
    val groupQuick @Composable @ReadOnlyComposable get() = TeddTokens.inkMuted
}
