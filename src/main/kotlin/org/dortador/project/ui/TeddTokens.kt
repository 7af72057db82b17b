/*
 * Gives UI code the current theme's colours, brushes, corner radii and a body text style, all
 * through one object. Each colour getter reads LocalTeddColors.current when it is called, so its
 * value follows the nearest theme provider and can only be read inside composition. Radii are
 * plain Dp values fixed once, when the object is first initialised, and do not depend on the
 * theme. The alias groups further down forward to the canonical members, so changing a canonical
 * token changes every name that points at it. The sans helper builds its style from
 * LocalTeddFonts.current.body.
 */
package org.dortador.project.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/** Design tokens semantiques resolus par theme. */
object TeddTokens {
    // Surfaces
    val bg @Composable @ReadOnlyComposable get() = LocalTeddColors.current.bg
    /**
     * Like every getter in this object, this one is marked ReadOnlyComposable: it only reads a
     * composition local and emits nothing, so the compiler can call it without setting up a
     * restartable group.
     */
    val surface @Composable @ReadOnlyComposable get() = LocalTeddColors.current.surface
    val surfaceSunken @Composable @ReadOnlyComposable get() = LocalTeddColors.current.surfaceSunken
    val surfaceOverlay @Composable @ReadOnlyComposable get() = LocalTeddColors.current.surfaceOverlay
    val line @Composable @ReadOnlyComposable get() = LocalTeddColors.current.line
    val lineStrong @Composable @ReadOnlyComposable get() = LocalTeddColors.current.lineStrong

    // Textes
    val ink @Composable @ReadOnlyComposable get() = LocalTeddColors.current.ink
    /**
     * Several aliases below resolve here: inkMute, inkSoft and InkMuted all read inkMuted, and dim
     * and inkFaint read inkSubtle.
     */
    val inkMuted @Composable @ReadOnlyComposable get() = LocalTeddColors.current.inkMuted
    val inkSubtle @Composable @ReadOnlyComposable get() = LocalTeddColors.current.inkSubtle

    // Brand
    val action @Composable @ReadOnlyComposable get() = LocalTeddColors.current.action
    /**
     * OnAction forwards to this getter, so both names always return the same colour.
     */
    val onAction @Composable @ReadOnlyComposable get() = LocalTeddColors.current.onAction
    val actionHover @Composable @ReadOnlyComposable get() = LocalTeddColors.current.actionHover
    val lime @Composable @ReadOnlyComposable get() = LocalTeddColors.current.lime
    val onLime @Composable @ReadOnlyComposable get() = LocalTeddColors.current.onLime
    /**
     * Both accent and accentDeep resolve to limeStrong, so the two aliases can never differ from
     * each other.
     */
    val limeStrong @Composable @ReadOnlyComposable get() = LocalTeddColors.current.limeStrong
    /**
     * limeSoft is also the colour inside signatureGradientSoft and the value behind accentSoft and
     * limeMuted.
     */
    val limeSoft @Composable @ReadOnlyComposable get() = LocalTeddColors.current.limeSoft

    // Laterite
    val laterite @Composable @ReadOnlyComposable get() = LocalTeddColors.current.laterite
    val onLaterite @Composable @ReadOnlyComposable get() = LocalTeddColors.current.onLaterite
    /**
     * peach is an alias of lateriteSoft.
     */
    val lateriteSoft @Composable @ReadOnlyComposable get() = LocalTeddColors.current.lateriteSoft

    // Semantiques
    val success @Composable @ReadOnlyComposable get() = LocalTeddColors.current.success
    val successSoft @Composable @ReadOnlyComposable get() = LocalTeddColors.current.successSoft
    val warning @Composable @ReadOnlyComposable get() = LocalTeddColors.current.warning
    val warningSoft @Composable @ReadOnlyComposable get() = LocalTeddColors.current.warningSoft
    /**
     * danger backs alert, error and Danger. dangerSoft backs alertSoft and DangerSoft.
     */
    val danger @Composable @ReadOnlyComposable get() = LocalTeddColors.current.danger
    val dangerSoft @Composable @ReadOnlyComposable get() = LocalTeddColors.current.dangerSoft
    val onDanger @Composable @ReadOnlyComposable get() = LocalTeddColors.current.onDanger
    val focusRing @Composable @ReadOnlyComposable get() = LocalTeddColors.current.focusRing
    val link @Composable @ReadOnlyComposable get() = LocalTeddColors.current.link

    // Couleurs de modules
    val modToday @Composable @ReadOnlyComposable get() = LocalTeddColors.current.modToday
    /**
     * Module colours come straight from the theme object. No alias in this object reads them.
     */
    val modFocus @Composable @ReadOnlyComposable get() = LocalTeddColors.current.modFocus
    val modPortfolio @Composable @ReadOnlyComposable get() = LocalTeddColors.current.modPortfolio
    val modGoals @Composable @ReadOnlyComposable get() = LocalTeddColors.current.modGoals
    val modNotes @Composable @ReadOnlyComposable get() = LocalTeddColors.current.modNotes
    val modHabits @Composable @ReadOnlyComposable get() = LocalTeddColors.current.modHabits
    val modFinance @Composable @ReadOnlyComposable get() = LocalTeddColors.current.modFinance
    val modInbox @Composable @ReadOnlyComposable get() = LocalTeddColors.current.modInbox

    // Metaux medaille
    val bronze @Composable @ReadOnlyComposable get() = LocalTeddColors.current.bronze
    val argent @Composable @ReadOnlyComposable get() = LocalTeddColors.current.argent
    val or @Composable @ReadOnlyComposable get() = LocalTeddColors.current.or

    // Signature
    val signatureGradient: Brush @Composable @ReadOnlyComposable get() =
        SolidColor(action)

    /**
     * Although the type is Brush, this is a SolidColor of limeSoft, so it paints one flat colour.
     * signatureGradient likewise wraps action.
     */
    val signatureGradientSoft: Brush @Composable @ReadOnlyComposable get() =
        SolidColor(limeSoft)

    // Logo (degrades lineaires)
    val logoGradient: Brush @Composable @ReadOnlyComposable get() =
        Brush.linearGradient(
            if (LocalTeddColors.current.isDark)
                listOf(Color(0xFF6F98D1), Color(0xFF8FB3E6), Color(0xFFA9C4EA))
            else
                listOf(Color(0xFF1B3F6E), Color(0xFF22508A), Color(0xFF4A78B5)),
            start = Offset.Zero, end = Offset.Infinite,
        )

    /**
     * Unlike logoGradient, this brush ignores isDark and is white in both themes, fading from
     * alpha 0.92 to 0.7. With end set to Offset.Infinite, Compose replaces the infinite
     * coordinates with the size of the drawn area, so both logo gradients run from the top-left
     * corner to the bottom-right corner of whatever they fill.
     */
    val logoArcGradient: Brush @Composable @ReadOnlyComposable get() =
        Brush.linearGradient(
            listOf(Color(0xFFFFFFFF).copy(alpha = 0.92f), Color(0xFFFFFFFF).copy(alpha = 0.7f)),
            start = Offset.Zero, end = Offset.Infinite,
        )

    // Fonds login : transparents.
    val loginRadialIndigo: Brush @Composable @ReadOnlyComposable get() =
        SolidColor(Color.Transparent)

    /**
     * Both login brushes are fully transparent, so anything drawn with them leaves the content
     * underneath visible.
     */
    val loginRadialCyan: Brush @Composable @ReadOnlyComposable get() =
        SolidColor(Color.Transparent)

    // --- Rayons --------------------------------------------------
    val rXs: Dp = 5.dp
    /**
     * The scale runs 5, 10, 14 and 22 dp, and the two larger aliases below reuse 22.
     */
    val rSm: Dp = 10.dp
    val rMd: Dp = 14.dp
    val rLg: Dp = 22.dp
    /**
     * Object properties initialise in declaration order, so rLg must stay above these aliases or
     * they would read 0.dp. Changing rLg also changes rXl and r2xl.
     */
    val rXl: Dp = rLg  // alias
    val r2xl: Dp = rLg // alias
    /**
     * Rounded-corner shapes in Compose shrink corners that exceed the shape's size, so 999.dp
     * makes any control shorter than about 1998 dp render as a full pill.
     */
    val rFull: Dp = 999.dp
    // PascalCase names still read by some callers; their JVM getters are renamed so they do not
    // clash with the camelCase ones.
    @get:JvmName("getBgPascal") val Bg @Composable @ReadOnlyComposable get() = bg
    /**
     * Each of these getters forwards to its camelCase twin on every read, so theme changes reach
     * both names.
     */
    @get:JvmName("getSurfacePascal") val Surface @Composable @ReadOnlyComposable get() = surface
    @get:JvmName("getSurfaceSunkenPascal") val SurfaceSunken @Composable @ReadOnlyComposable get() = surfaceSunken
    @get:JvmName("getSurfaceOverlayPascal") val SurfaceOverlay @Composable @ReadOnlyComposable get() = surfaceOverlay
    @get:JvmName("getLinePascal") val Line @Composable @ReadOnlyComposable get() = line
    @get:JvmName("getInkPascal") val Ink @Composable @ReadOnlyComposable get() = ink
    @get:JvmName("getInkMutedPascal") val InkMuted @Composable @ReadOnlyComposable get() = inkMuted
    @get:JvmName("getOnActionPascal") val OnAction @Composable @ReadOnlyComposable get() = onAction
    @get:JvmName("getLimeStrongPascal") val LimeStrong @Composable @ReadOnlyComposable get() = limeStrong
    @get:JvmName("getDangerPascal") val Danger @Composable @ReadOnlyComposable get() = danger
    @get:JvmName("getDangerSoftPascal") val DangerSoft @Composable @ReadOnlyComposable get() = dangerSoft
    /**
     * This still returns the flat SolidColor of action, not a gradient.
     */
    @get:JvmName("getSignatureGradientPascal") val SignatureGradient: Brush @Composable @ReadOnlyComposable get() = signatureGradient
    @get:JvmName("getSignatureGradientSoftPascal") val SignatureGradientSoft: Brush @Composable @ReadOnlyComposable get() = signatureGradientSoft
    /**
     * The Pascal radii are stored copies made at initialisation from the lowercase fields above.
     * Like the rXl alias, they rely on those fields being declared earlier in the object.
     */
    @get:JvmName("getRXsPascal") val RXs: Dp = rXs
    @get:JvmName("getRSmPascal") val RSm: Dp = rSm
    @get:JvmName("getRMdPascal") val RMd: Dp = rMd
    @get:JvmName("getRLgPascal") val RLg: Dp = rLg
    /**
     * RXl copies rXl, which copies rLg, so it equals 22.dp. No Pascal form of r2xl exists.
     */
    @get:JvmName("getRXlPascal") val RXl: Dp = rXl
    @get:JvmName("getRFullPascal") val RFull: Dp = rFull

    // Names some callers read for the tokens above.
    val PillRadius: Dp = rFull
    val RPill: Dp = rFull
    /**
     * TeddSize.controlLg is read once, when TeddTokens is first initialised, not each time
     * MinTapHeight is read.
     */
    val MinTapHeight: Dp = TeddSize.controlLg
    val alert @Composable @ReadOnlyComposable get() = danger
    val alertSoft @Composable @ReadOnlyComposable get() = dangerSoft
    /**
     * alert and error both return danger, so callers using either name get the same colour in
     * every theme.
     */
    val error @Composable @ReadOnlyComposable get() = danger
    val inkMute @Composable @ReadOnlyComposable get() = inkMuted
    val inkSoft @Composable @ReadOnlyComposable get() = inkMuted
    val dim @Composable @ReadOnlyComposable get() = inkSubtle
    val inkFaint @Composable @ReadOnlyComposable get() = inkSubtle
    /**
     * inkStrong returns ink itself, not a darker shade.
     */
    val inkStrong @Composable @ReadOnlyComposable get() = ink
    val inkOnLime @Composable @ReadOnlyComposable get() = onLime
    val accent @Composable @ReadOnlyComposable get() = limeStrong
    val accentSoft @Composable @ReadOnlyComposable get() = limeSoft
    val accentDeep @Composable @ReadOnlyComposable get() = limeStrong
    val limeMuted @Composable @ReadOnlyComposable get() = limeSoft
    /**
     * forest is an alias of the success colour.
     */
    val forest @Composable @ReadOnlyComposable get() = success
    val peach @Composable @ReadOnlyComposable get() = lateriteSoft
    /**
     * surfaceAlt and surfaceInset both resolve to surfaceSunken, while surface1 returns plain
     * surface.
     */
    val surfaceAlt @Composable @ReadOnlyComposable get() = surfaceSunken
    val surfaceInset @Composable @ReadOnlyComposable get() = surfaceSunken
    val surface1 @Composable @ReadOnlyComposable get() = surface
    /**
     * border returns line, not lineStrong.
     */
    val border @Composable @ReadOnlyComposable get() = line

    /** Body-family style of the given size and weight. */
    @Composable @ReadOnlyComposable
    fun sans(size: TextUnit, weight: FontWeight): TextStyle =
        TextStyle(fontFamily = LocalTeddFonts.current.body, fontSize = size, fontWeight = weight)
}
