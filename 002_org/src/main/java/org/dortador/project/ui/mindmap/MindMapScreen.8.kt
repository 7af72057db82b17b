package org.dortador.project.ui.mindmap

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

// The zoom button composable draws a bordered, clickable square holding a centred icon.
@Composable
private fun ZoomButton(icon: String, onClick: () -> Unit) {
    // Background and border use the same rounded shape, so fill and outline corners line up.
    // Clickable comes last, so the whole 40dp square, border included, takes the tap.
    Box(Modifier.width(40.dp).height(40.dp).background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
        .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm))
        .clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        // An 18dp icon centred in the 40dp box leaves 11dp on each side.
        TeddIcon(icon, size = 18.dp, tint = TeddTokens.ink)
    }
}
