package org.dortador.project.ui.watch

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

// Round action button: a circular clickable box with a centred icon.
@Composable
private fun RoundAction(icon: String, label: String, filled: Boolean, onClick: () -> Unit) {
    // Clip comes before background and clickable so the fill and the press ripple stay circular.
    // The label is only passed to accessibility as the click label and is never drawn.
    Box(
        Modifier.size(44.dp).clip(CircleShape).background(if (filled) TeddTokens.lime else TeddTokens.surfaceSunken).clickable(onClickLabel = label, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { TeddIcon(icon, size = 20.dp, tint = if (filled) TeddTokens.onLime else TeddTokens.ink) }
}
