package org.dortador.project.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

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

// Light and dark palettes; the arguments follow the order of the TeddColors constructor.
val LightTeddColors = TeddColors(
    false,
    Color(0xFFF5F2EC),
    Color(0xFFFFFFFF),
    Color(0xFFECE8DF),
    Color(0xFFFFFFFF),
    Color(0xFFE3DED4),
    Color(0xFF837B6E),
    Color(0xFF1A1916),
    Color(0xFF5E584F),
    Color(0xFF837B6E),
    Color(0xFF1A1916),
    Color(0xFFF5F2EC),
    Color(0xFF3A3833),
    Color(0xFFC8F051),
    Color(0xFF1A1916),
    Color(0xFF4A7309),
    Color(0xFFEBF7C6),
    Color(0xFFB53B0A),
    Color(0xFFFFFFFF),
    Color(0xFFFBE4D8),
    Color(0xFF0D6C74),
    Color(0xFFDCEFF0),
    Color(0xFF8F5500),
    Color(0xFFFBEBD0),
    Color(0xFFC3281E),
    Color(0xFFFBE0DC),
    Color(0xFFFFFFFF),
    Color(0xFF4A7309),
    Color(0xFF4A4FC4),
    Color(0xFFA3366F),
    Color(0xFF0D6C74),
    Color(0xFF8F5500),
    Color(0xFF2A7335),
    Color(0xFF1F5FA8),
    Color(0xFF5E584F),
    Color(0xFF8A5A2B),
    Color(0xFF5E6873),
    Color(0xFF8F6A00),
)

/**
 * Same positional order as LightTeddColors. The leading true makes toMaterialScheme start from the
 * dark Material scheme.
 */
val DarkTeddColors = TeddColors(
    true,
    Color(0xFF12110F),
    Color(0xFF1B1A17),
    Color(0xFF0B0A09),
    Color(0xFF24221F),
    Color(0xFF2E2B27),
    Color(0xFF736C61),
    Color(0xFFF2EEE7),
    Color(0xFFABA498),
    Color(0xFF7D766B),
    Color(0xFFC8F051),
    Color(0xFF12110F),
    Color(0xFFD8F77F),
    Color(0xFFC8F051),
    Color(0xFF12110F),
    Color(0xFFC8F051),
    Color(0xFF222A10),
    Color(0xFFFF8A5B),
    Color(0xFF12110F),
    Color(0xFF3A1A0C),
    Color(0xFF5FD0D8),
    Color(0xFF0E2C2E),
    Color(0xFFF2B34C),
    Color(0xFF33240A),
    Color(0xFFFF7A6B),
    Color(0xFF3A1513),
    Color(0xFF12110F),
    Color(0xFFC8F051),
    Color(0xFFA8ACFF),
    Color(0xFFF08BC0),
    Color(0xFF5FD0D8),
    Color(0xFFF2B34C),
    Color(0xFF7ED68B),
    Color(0xFF80B5FF),
    Color(0xFFABA498),
    Color(0xFFD9A066),
    Color(0xFFB4BFCA),
    Color(0xFFE6BE5A),
)

/**
 * Reading this outside TeddTheme yields the light palette. Being static, a change of palette
 * recomposes all content below the provider.
 */
val LocalTeddColors = staticCompositionLocalOf { LightTeddColors }

/** App root theme. Provides the Tedd colors and fonts together with a matching Material theme. */
@Composable
fun TeddTheme(
    themeMode: ThemeMode = ThemeMode.System,
    content: @Composable () -> Unit,
) {
    // Read even when themeMode fixes the result, so the composable calls made here do not depend
    // on the mode.
    val systemDark = isSystemInDarkTheme()
    val isDark = when (themeMode) {
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
        ThemeMode.System -> systemDark
    }
    // Both palettes are top-level values, so switching modes swaps instances without building new
    // colors.
    val colors = if (isDark) DarkTeddColors else LightTeddColors
    val fonts = rememberTeddFonts()
    CompositionLocalProvider(
        LocalTeddColors provides colors,
        LocalTeddFonts provides fonts,
    ) {
        MaterialTheme(
            colorScheme = colors.toMaterialScheme(),
        ) {
            // Carrying ink in the base style lets text without an explicit color follow the active
            // palette.
            ProvideTextStyle(TeddType.body.copy(color = colors.ink)) {
                // imePadding at the root keeps every screen's content above the keyboard.
                // propagateMinConstraints: the content fills the padded area of the box.
                // Alignment.TopStart: keeps the child anchored while the box shrinks as the IME opens.
                Box(
                    modifier = Modifier.imePadding(),
                    contentAlignment = Alignment.TopStart,
                    propagateMinConstraints = true,
                ) {
                    content()
                }
            }
        }
    }
}

/**
 * Starts from Material's default light or dark scheme so every role not overridden here still
 * matches the mode. Both surfaceContainer levels share surfaceOverlay, and the light onSecondary
 * is fixed white rather than onLime.
 */
private fun TeddColors.toMaterialScheme(): ColorScheme = (
    if (isDark) darkColorScheme() else lightColorScheme()
).copy(
    primary = action,
    onPrimary = onAction,
    primaryContainer = limeSoft,
    onPrimaryContainer = ink,
    secondary = limeStrong,
    onSecondary = if (isDark) onLime else Color(0xFFFFFFFF),
    background = bg,
    onBackground = ink,
    surface = surface,
    onSurface = ink,
    surfaceVariant = surfaceSunken,
    onSurfaceVariant = inkMuted,
    error = danger,
    onError = onDanger,
    outline = lineStrong,
    outlineVariant = line,
    surfaceContainer = surfaceOverlay,
    surfaceContainerHigh = surfaceOverlay,
    surfaceContainerHighest = surfaceSunken,
)
