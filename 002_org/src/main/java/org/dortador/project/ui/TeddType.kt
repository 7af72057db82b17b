package org.dortador.project.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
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
