package org.dortador.project.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * Compact floating action button with a plus icon.
 */
@Composable
fun FinanceCompactFab(onClick: () -> Unit) {
    // Remembered so the same interaction source survives recomposition; with indication set to
    // null below, a tap shows no ripple or press highlight.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(CircleShape)
            .background(TeddTokens.signatureGradient, CircleShape)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { TeddIcon("plus", size = 22.dp, tint = TeddTokens.onAction, stroke = 2.4.dp) }
}

/** Compact money text that respects hide-balance. */
@Composable
fun moneyM(n: Long, currency: String): String {
    // Reading the composition local ties the result to the current hide-balance setting, so
    // callers recompose and re-mask when it changes.
    val hidden = LocalHideBalance.current
    return fmtMoneyMasked(n, currency, hidden, false)
}
