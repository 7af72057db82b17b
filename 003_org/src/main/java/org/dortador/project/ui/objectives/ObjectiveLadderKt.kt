package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddTokens

/**
 * Shows a centred title and muted explanatory text on a sunken surface.
 */
@Composable
private fun LadderNotice(title: String, text: String) {
    // Clipping with the same rounded shape as the background keeps children from drawing past the
    // rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TeddTokens.RSm))
            .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.RSm))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = TeddTokens.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(text, color = TeddTokens.inkMuted, fontSize = 12.sp)
    }
}

/** Draws the ladder's axis in a 30.dp high strip, inset horizontally by [LadderInset]. */
@Composable
private fun LadderAxis(ladder: Ladder) {
    val line = TeddTokens.lineStrong
    val today = TeddTokens.laterite
    // Passing this scope gives ladderAxisContent the constraints measured after the horizontal
    // padding, so any width it reads already excludes LadderInset on both sides.
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = LadderInset)
            .height(30.dp)
    ) { ladderAxisContent(ladder, line, today, this) }
}
