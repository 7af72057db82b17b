package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

// Icon palette used by the category form.
internal val CategoryIconPalette = listOf(
    "sparkles", "scale", "wallet", "moon", "sun", "puzzle", "leaf", "heart",
    "target", "dumbbell", "phone", "check", "car", "social", "schedule",
)

// Selectable icon chips, tinted with the category color; falls back to limeStrong
// when the color cannot be parsed.
@Composable
private fun FlowRowScope.CategoryIconChoices(
    icon: String,
    color: String,
    onIconChange: (String) -> Unit,
) {
    // At most one chip is highlighted; an icon name outside the palette leaves every chip
    // inactive.
    CategoryIconPalette.forEach { name ->
        val active = icon == name
        // Any failure in parseHexColor falls back to limeStrong, so an unparsable color string
        // still renders tinted chips.
        val tone = runCatching { Color(parseHexColor(color)) }.getOrElse { TeddTokens.limeStrong }
        val chipShape = RoundedCornerShape(TeddTokens.RSm)
        val chipFill = if (active) tone.copy(alpha = 0.18f) else TeddTokens.surfaceSunken
        val chipEdge = if (active) tone else TeddTokens.line
        // remember is keyed by call position, and the fixed palette gives each chip a steady slot
        // for its own source.
        val interaction = remember { MutableInteractionSource() }

        // With indication set to null there is no ripple, so selection shows only through fill,
        // border and icon tint.
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(chipShape)
                .background(chipFill, chipShape)
                .border(1.dp, chipEdge, chipShape)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    onClick = { onIconChange(name) },
                ),
            contentAlignment = Alignment.Center,
        ) {
            TeddIcon(
                name = name,
                size = 16.dp,
                tint = if (active) tone else TeddTokens.inkMuted,
                strokeWidth = 1.8.dp,
            )
        }
    }
}
