package org.dortador.project.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Design tokens semantiques resolus par theme. */
object TeddTokens {
    // Surfaces
    val Bg @Composable @ReadOnlyComposable get() = LocalTeddColors.current.bg
    /**
     * Every getter reads LocalTeddColors at call time, so it returns the nearest provided palette
     * and can only be used during composition.
     */
    val Surface @Composable @ReadOnlyComposable get() = LocalTeddColors.current.surface
    val SurfaceSunken @Composable @ReadOnlyComposable get() = LocalTeddColors.current.surfaceSunken
    val SurfaceOverlay @Composable @ReadOnlyComposable get() = LocalTeddColors.current.surfaceOverlay
    val Line @Composable @ReadOnlyComposable get() = LocalTeddColors.current.line
    val LineStrong @Composable @ReadOnlyComposable get() = LocalTeddColors.current.lineStrong

    // Textes
    val Ink @Composable @ReadOnlyComposable get() = LocalTeddColors.current.ink
    val InkMuted @Composable @ReadOnlyComposable get() = LocalTeddColors.current.inkMuted
    val InkSubtle @Composable @ReadOnlyComposable get() = LocalTeddColors.current.inkSubtle

    // Brand
    val Action @Composable @ReadOnlyComposable get() = LocalTeddColors.current.action
    val OnAction @Composable @ReadOnlyComposable get() = LocalTeddColors.current.onAction
    val ActionHover @Composable @ReadOnlyComposable get() = LocalTeddColors.current.actionHover
    val Lime @Composable @ReadOnlyComposable get() = LocalTeddColors.current.lime
    val OnLime @Composable @ReadOnlyComposable get() = LocalTeddColors.current.onLime
    val LimeStrong @Composable @ReadOnlyComposable get() = LocalTeddColors.current.limeStrong
    val LimeSoft @Composable @ReadOnlyComposable get() = LocalTeddColors.current.limeSoft

    // Laterite
    val Laterite @Composable @ReadOnlyComposable get() = LocalTeddColors.current.laterite
    val OnLaterite @Composable @ReadOnlyComposable get() = LocalTeddColors.current.onLaterite
    val LateriteSoft @Composable @ReadOnlyComposable get() = LocalTeddColors.current.lateriteSoft

    // Semantiques
    val Success @Composable @ReadOnlyComposable get() = LocalTeddColors.current.success
    val SuccessSoft @Composable @ReadOnlyComposable get() = LocalTeddColors.current.successSoft
    val Warning @Composable @ReadOnlyComposable get() = LocalTeddColors.current.warning
    val WarningSoft @Composable @ReadOnlyComposable get() = LocalTeddColors.current.warningSoft
    val Danger @Composable @ReadOnlyComposable get() = LocalTeddColors.current.danger
    val DangerSoft @Composable @ReadOnlyComposable get() = LocalTeddColors.current.dangerSoft
    val OnDanger @Composable @ReadOnlyComposable get() = LocalTeddColors.current.onDanger
    val FocusRing @Composable @ReadOnlyComposable get() = LocalTeddColors.current.focusRing
    val Link @Composable @ReadOnlyComposable get() = LocalTeddColors.current.link

    // Couleurs de modules
    val ModToday @Composable @ReadOnlyComposable get() = LocalTeddColors.current.modToday
    val ModFocus @Composable @ReadOnlyComposable get() = LocalTeddColors.current.modFocus
    val ModPortfolio @Composable @ReadOnlyComposable get() = LocalTeddColors.current.modPortfolio
    val ModGoals @Composable @ReadOnlyComposable get() = LocalTeddColors.current.modGoals
    val ModNotes @Composable @ReadOnlyComposable get() = LocalTeddColors.current.modNotes
    val ModHabits @Composable @ReadOnlyComposable get() = LocalTeddColors.current.modHabits
    val ModFinance @Composable @ReadOnlyComposable get() = LocalTeddColors.current.modFinance
    val ModInbox @Composable @ReadOnlyComposable get() = LocalTeddColors.current.modInbox

    // Metaux medaille
    val Bronze @Composable @ReadOnlyComposable get() = LocalTeddColors.current.bronze
    val Argent @Composable @ReadOnlyComposable get() = LocalTeddColors.current.argent
    val Or @Composable @ReadOnlyComposable get() = LocalTeddColors.current.or

    // Signature
    val SignatureGradient: Brush @Composable @ReadOnlyComposable get() =
        SolidColor(Action)

    /**
     * Both signature brushes are a SolidColor of a theme token, so they follow light and dark
     * colours but draw no gradient.
     */
    val SignatureGradientSoft: Brush @Composable @ReadOnlyComposable get() =
        SolidColor(LimeSoft)

    // Logo (degrades lineaires)
    val LogoGradient: Brush @Composable @ReadOnlyComposable get() =
        Brush.linearGradient(
            if (LocalTeddColors.current.isDark)
                listOf(Color(0xFF6F98D1), Color(0xFF8FB3E6), Color(0xFFA9C4EA))
            else
                listOf(Color(0xFF1B3F6E), Color(0xFF22508A), Color(0xFF4A78B5)),
            start = Offset.Zero, end = Offset.Infinite,
        )

    /**
     * The end at Offset.Infinite makes the gradient run diagonally across the whole drawn area.
     * This brush ignores isDark, so the white arc is the same in both themes.
     */
    val LogoArcGradient: Brush @Composable @ReadOnlyComposable get() =
        Brush.linearGradient(
            listOf(Color(0xFFFFFFFF).copy(alpha = 0.92f), Color(0xFFFFFFFF).copy(alpha = 0.7f)),
            start = Offset.Zero, end = Offset.Infinite,
        )

    // Fonds login : transparents.
    val LoginRadialIndigo: Brush @Composable @ReadOnlyComposable get() =
        SolidColor(Color.Transparent)

    /**
     * Both login brushes are fully transparent in every theme, so painting with them leaves the
     * background unchanged.
     */
    val LoginRadialCyan: Brush @Composable @ReadOnlyComposable get() =
        SolidColor(Color.Transparent)

    // --- Rayons --------------------------------------------------
    val RXs: Dp = 5.dp
    val RSm: Dp = 10.dp
    val RMd: Dp = 14.dp
    val RLg: Dp = 22.dp
    /**
     * Object properties initialise in declaration order, so RLg must stay above these aliases or
     * they would read 0.dp. Changing RLg also changes RXl and R2xl.
     */
    val RXl: Dp = RLg  // alias
    val R2xl: Dp = RLg // alias
    /**
     * Corner sizes are reduced to fit the shape, so this value gives fully rounded ends at any
     * realistic height.
     */
    val RFull: Dp = 999.dp
}
