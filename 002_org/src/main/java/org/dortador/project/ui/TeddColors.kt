package org.dortador.project.ui

import androidx.compose.ui.graphics.Color

/** Palette Tedd. */
data class TeddColors(
    val isDark: Boolean,
    // Surfaces & traits
    val bg: Color,
    val surface: Color,
    val surfaceSunken: Color,
    val surfaceOverlay: Color,
    val line: Color,
    val lineStrong: Color,
    // Encres
    val ink: Color,
    val inkMuted: Color,
    val inkSubtle: Color,
    // Action
    val action: Color,
    val onAction: Color,
    val actionHover: Color,
    // Lime
    val lime: Color,
    val onLime: Color,
    val limeStrong: Color,
    val limeSoft: Color,
    // Latérite
    val laterite: Color,
    val onLaterite: Color,
    val lateriteSoft: Color,
    // Sémantiques
    val success: Color,
    val successSoft: Color,
    val warning: Color,
    val warningSoft: Color,
    val danger: Color,
    val dangerSoft: Color,
    val onDanger: Color,
    // Couleurs de module
    val modToday: Color,
    val modFocus: Color,
    val modPortfolio: Color,
    val modGoals: Color,
    val modNotes: Color,
    val modHabits: Color,
    val modFinance: Color,
    val modInbox: Color,
    // Métaux
    val bronze: Color,
    val argent: Color,
    val or: Color,
) {
    /** Anneau de focus : lime fort. */
    val focusRing: Color get() = limeStrong

    /** Lien : latérite. */
    val link: Color get() = laterite
}
