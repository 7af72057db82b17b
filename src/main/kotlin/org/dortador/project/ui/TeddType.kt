package org.dortador.project.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.FontResource
import ralrotec.shared.generated.resources.Res
import ralrotec.shared.generated.resources.bricolage_grotesque
import ralrotec.shared.generated.resources.geist
import ralrotec.shared.generated.resources.geist_mono

/**
 * Static local with platform fallbacks until provided; a new value recomposes the whole provided
 * subtree.
 */
val LocalTeddFonts = staticCompositionLocalOf {
    TeddFonts(FontFamily.Default, FontFamily.Default, FontFamily.Monospace)
}

// Grille de graisses servie par les 3 polices variables.
private val Weights = listOf(400, 500, 520, 560, 600, 650, 700)

/**
 * Every weight points at the same variable file with a matching weight axis, so only these seven
 * weights are declared.
 */
@Composable
private fun variableFamily(resource: FontResource): FontFamily = FontFamily(
    Weights.map { w ->
        Font(
            resource,
            weight = FontWeight(w),
            variationSettings = FontVariation.Settings(FontVariation.weight(w)),
        )
    }
)

@Composable
fun rememberTeddFonts(): TeddFonts = TeddFonts(
    body    = variableFamily(Res.font.geist),
    display = variableFamily(Res.font.bricolage_grotesque),
    mono    = variableFamily(Res.font.geist_mono),
)

/**
 * Canonical type scale. Components should reference these, not raw styles.
 *
 * Three families are read from [LocalTeddFonts]:
 *   * display
 *   * body
 *   * mono
 *
 * The mono styles and [tabular] opt into tabular figures via `fontFeatureSettings = "tnum"`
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
     * don't shift the text width. tabular gets the same feature on the body family.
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
    val displayLg get() = display(44, 48, 650, -0.030f)
    @get:Composable @get:ReadOnlyComposable
    val title1 get() = display(28, 34, 600, -0.020f)
    @get:Composable @get:ReadOnlyComposable
    val title2 get() = display(20, 26, 600, -0.010f)
    @get:Composable @get:ReadOnlyComposable
    val quote get() = display(26, 34, 500, -0.015f)

    // --- Body ---
    @get:Composable @get:ReadOnlyComposable
    val bodyLg get() = sans(17, 26, 400)
    @get:Composable @get:ReadOnlyComposable
    val body get() = sans(15, 22, 400)
    /**
     * FontWeight accepts only 1 to 1000. The values 560 and 520 sit between the usual hundreds.
     */
    @get:Composable @get:ReadOnlyComposable
    val bodyStrong get() = sans(15, 22, 560)
    @get:Composable @get:ReadOnlyComposable
    val label get() = sans(13, 18, 520)
    @get:Composable @get:ReadOnlyComposable
    val caption get() = sans(12, 16, 400)
    /**
     * Overline is the only style with positive tracking: 0.08em at 11sp widens each gap by about
     * 0.88sp.
     */
    @get:Composable @get:ReadOnlyComposable
    val overline get() = sans(11, 14, 600, 0.08f)

    // --- Mono ---
    @get:Composable @get:ReadOnlyComposable
    val timer get() = mono(72, 72, 500, -0.040f)
    /**
     * Letter-spacing scales with size: -0.020em at 32sp is -0.64sp.
     */
    @get:Composable @get:ReadOnlyComposable
    val amountLg get() = mono(32, 36, 500, -0.020f)
    @get:Composable @get:ReadOnlyComposable
    val amount get() = mono(15, 22, 500)
    @get:Composable @get:ReadOnlyComposable
    val monoSm get() = mono(12, 16, 400)
    /** Small prominent mono numerals. */
    @get:Composable @get:ReadOnlyComposable
    val numeral get() = mono(26, 30, 500, -0.020f)
    /** Plain mono, no extra tracking. */
    @get:Composable @get:ReadOnlyComposable
    val mono get() = mono(13, 18, 400)
    /** Section heading style. */
    @get:Composable @get:ReadOnlyComposable
    val heading get() = sans(15, 22, 600)
    /** Body style with tabular figures for number columns. */
    @get:Composable @get:ReadOnlyComposable
    val tabular get() = body.copy(fontFeatureSettings = "tnum")

    // Names some callers read for the styles above.
    @get:Composable @get:ReadOnlyComposable @get:JvmName("getMonoSmPascal")
    val MonoSm get() = monoSm
    @get:Composable @get:ReadOnlyComposable @get:JvmName("getBodyStrongPascal")
    val BodyStrong get() = bodyStrong
    @get:Composable @get:ReadOnlyComposable
    val mono13 get() = mono
    @get:Composable @get:ReadOnlyComposable
    val labelSm get() = caption
    @get:Composable @get:ReadOnlyComposable
    val labelSmall get() = caption
    @get:Composable @get:ReadOnlyComposable
    val bodySm get() = caption
    @get:Composable @get:ReadOnlyComposable
    val bodySmall get() = caption
    @get:Composable @get:ReadOnlyComposable
    val titleSm get() = heading
    @get:Composable @get:ReadOnlyComposable
    val titleSmall get() = heading
    @get:Composable @get:ReadOnlyComposable
    val monoFamily get() = LocalTeddFonts.current.mono
}
