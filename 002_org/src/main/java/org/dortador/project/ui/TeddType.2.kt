package org.dortador.project.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Canonical type scale. Components should reference these, not raw styles.
 *
 * Three families are read from [LocalTeddFonts]:
 *   * display
 *   * body
 *   * mono
 *
 * The mono styles and [Tabular] opt into tabular figures via `fontFeatureSettings = "tnum"`
 * so digits align.
 */
object TeddType {

    // Letter-spacing in em.
    @Composable
    @ReadOnlyComposable
    private fun display(size: Int, line: Int, weight: Int, tracking: Float): TextStyle = TextStyle(
        fontFamily = LocalTeddFonts.current.display, fontWeight = FontWeight(weight),
        fontSize = size.sp, lineHeight = line.sp, letterSpacing = tracking.em,
    )

    /**
     * Tracking defaults to zero, which keeps the font's own spacing. Each getter builds a new
     * style from LocalTeddFonts.current, so styles follow whatever fonts are provided where they
     * are read.
     */
    @Composable
    @ReadOnlyComposable
    private fun sans(size: Int, line: Int, weight: Int, tracking: Float = 0f): TextStyle = TextStyle(
        fontFamily = LocalTeddFonts.current.body, fontWeight = FontWeight(weight),
        fontSize = size.sp, lineHeight = line.sp, letterSpacing = tracking.em,
    )

    /**
     * Every mono style carries "tnum", so each digit takes the same advance and changing values
     * don't shift the text width. Tabular gets the same feature on the body family.
     */
    @Composable
    @ReadOnlyComposable
    private fun mono(size: Int, line: Int, weight: Int, tracking: Float = 0f): TextStyle = TextStyle(
        fontFamily = LocalTeddFonts.current.mono, fontWeight = FontWeight(weight),
        fontSize = size.sp, lineHeight = line.sp, letterSpacing = tracking.em,
        fontFeatureSettings = "tnum",
    )

    // --- Display ---
    @get:Composable @get:ReadOnlyComposable
    val DisplayLg get() = display(44, 48, 650, -0.030f)
    @get:Composable @get:ReadOnlyComposable
    val Title1 get() = display(28, 34, 600, -0.020f)
    @get:Composable @get:ReadOnlyComposable
    val Title2 get() = display(20, 26, 600, -0.010f)
    @get:Composable @get:ReadOnlyComposable
    val Quote get() = display(26, 34, 500, -0.015f)

    // --- Body ---
    @get:Composable @get:ReadOnlyComposable
    val BodyLg get() = sans(17, 26, 400)
    @get:Composable @get:ReadOnlyComposable
    val Body get() = sans(15, 22, 400)
    /**
     * FontWeight accepts only 1 to 1000. The values 560 and 520 sit between the usual hundreds.
     */
    @get:Composable @get:ReadOnlyComposable
    val BodyStrong get() = sans(15, 22, 560)
    @get:Composable @get:ReadOnlyComposable
    val Label get() = sans(13, 18, 520)
    @get:Composable @get:ReadOnlyComposable
    val Caption get() = sans(12, 16, 400)
    /**
     * Overline is the only style with positive tracking: 0.08em at 11sp widens each gap by about
     * 0.88sp.
     */
    @get:Composable @get:ReadOnlyComposable
    val Overline get() = sans(11, 14, 600, 0.08f)

    // --- Mono ---
    @get:Composable @get:ReadOnlyComposable
    val Timer get() = mono(72, 72, 500, -0.040f)
    /**
     * Letter-spacing scales with size: -0.020em at 32sp is -0.64sp.
     */
    @get:Composable @get:ReadOnlyComposable
    val AmountLg get() = mono(32, 36, 500, -0.020f)
    @get:Composable @get:ReadOnlyComposable
    val Amount get() = mono(15, 22, 500)
    @get:Composable @get:ReadOnlyComposable
    val MonoSm get() = mono(12, 16, 400)
    /** Small prominent mono numerals. */
    @get:Composable @get:ReadOnlyComposable
    val Numeral get() = mono(26, 30, 500, -0.020f)
    /** Plain mono, no extra tracking. */
    @get:Composable @get:ReadOnlyComposable
    val Mono get() = mono(13, 18, 400)
    /** Section heading style. */
    @get:Composable @get:ReadOnlyComposable
    val Heading get() = sans(15, 22, 600)
    /** Body style with tabular figures for number columns. */
    @get:Composable @get:ReadOnlyComposable
    val Tabular get() = Body.copy(fontFeatureSettings = "tnum")
}
