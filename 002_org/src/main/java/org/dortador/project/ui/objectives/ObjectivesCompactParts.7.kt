package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Category
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

// ———— FAB (60dp, gradient, plus) ————
@Composable
fun FabAdd(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Remembered so one source survives recomposition. With indication = null, taps show no
    // ripple.
    val src = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .size(60.dp)
            .clip(CircleShape)
            .background(TeddTokens.signatureGradient, CircleShape)
            .clickable(interactionSource = src, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { TeddIcon("plus", size = 22.dp, tint = TeddTokens.onAction, strokeWidth = 2.4.dp) }
}

/** Parse "#RRGGBB" → ARGB Long pour Color(Long). */
fun parseHexPh(hex: String): Long {
    val h = hex.trimStart('#')
    // Throws NumberFormatException on an empty or non-hex string. For example, "#1A2B3C" gives
    // 0x1A2B3C and then 0xFF1A2B3C.
    val rgb = h.toLong(16)
    // Forcing the top byte to 0xFF makes a six-digit colour fully opaque.
    return 0xFF000000L or rgb
}

@Composable
private fun ObjectivesCompactHeaderContent(
    search: String,
    inner: @Composable () -> Unit,
) {
    // Placeholder affiché tant que la recherche est vide.
    if (search.isEmpty()) {
        Text("Filtrer…", color = TeddTokens.inkMuted, fontSize = 14.sp)
    }
    // The field is always drawn, whether or not the placeholder shows.
    inner()
}

@Composable
private fun ObjectivesCompactRowIcon(category: Category, color: Color?) {
    // A null colour falls back to limeStrong.
    TeddIcon(category.icon, size = 10.dp, tint = color ?: TeddTokens.limeStrong, strokeWidth = 2.dp)
}
