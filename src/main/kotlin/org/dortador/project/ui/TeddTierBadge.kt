/*
 * Draws a TeddTier as a small rounded uppercase label. tierColor maps each tier to one TeddTokens
 * color, and TeddTierBadge uses it as the fill behind TeddTokens.onAction text.
 */
package org.dortador.project.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The when has no else branch, so it must cover every TeddTier case to compile.
 */
@Composable
fun tierColor(tier: TeddTier): Color = when (tier) {
    TeddTier.Beginner -> TeddTokens.inkMuted
    TeddTier.Bronze   -> TeddTokens.bronze
    TeddTier.Silver   -> TeddTokens.argent
    TeddTier.Gold     -> TeddTokens.or
}

@Composable
fun TeddTierBadge(tier: TeddTier, modifier: Modifier = Modifier) {
    // Modifier order matters: clip and fill use the same RXs shape before padding, so the 7 by 2
    // dp padding stays inside the colored shape.
    Text(
        tier.label.uppercase(),
        color = TeddTokens.onAction,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.8.sp,
        modifier = modifier
            .clip(RoundedCornerShape(TeddTokens.RXs))
            .background(tierColor(tier), RoundedCornerShape(TeddTokens.RXs))
            .padding(horizontal = 7.dp, vertical = 2.dp),
    )
}
