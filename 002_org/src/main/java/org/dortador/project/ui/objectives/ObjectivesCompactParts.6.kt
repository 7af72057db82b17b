package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

// Empty-state card for the objectives list.
@Composable
fun ObjectivesCompactEmpty(hasSearch: Boolean, onNew: () -> Unit) {
    // The first padding is the margin outside the card. The second padding (28.dp) sits inside the
    // border.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 40.dp)
            .clip(RoundedCornerShape(TeddTokens.RMd)).background(TeddTokens.SurfaceSunken, RoundedCornerShape(TeddTokens.RMd))
            .border(1.dp, TeddTokens.Line, RoundedCornerShape(TeddTokens.RMd)).padding(28.dp)
    ) {
        Box(modifier = Modifier.size(48.dp).clip(RoundedCornerShape(TeddTokens.RMd)).background(TeddTokens.SignatureGradientSoft, RoundedCornerShape(TeddTokens.RMd)),
            contentAlignment = Alignment.Center) { TeddIcon("target", size = 24.dp, tint = TeddTokens.LimeStrong) }
        Spacer(Modifier.height(12.dp))
        Text(if (hasSearch) "Rien ne correspond." else "Aucun objectif", fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold, color = TeddTokens.Ink)
        Spacer(Modifier.height(4.dp))
        Text(if (hasSearch) "Essaie un autre mot-clé." else "Pose ton premier objectif.", fontSize = 12.sp,
            color = TeddTokens.InkMuted)
        // The create button shows only when there is no search, because an empty search result
        // does not mean there are no objectives.
        if (!hasSearch) {
            Spacer(Modifier.height(16.dp))
            // Remembered so the same interaction source is kept across recompositions. It sits
            // inside the if block, so it is dropped whenever a search is active.
            val src = remember { MutableInteractionSource() }
            // The clip comes before clickable, so the tap area follows the rounded corners. The
            // clickable comes before padding, so the whole padded pill responds to taps. With
            // indication = null, no ripple or other press feedback is drawn.
            Row(Modifier.clip(RoundedCornerShape(TeddTokens.RSm)).background(TeddTokens.SignatureGradient, RoundedCornerShape(TeddTokens.RSm))
                .clickable(interactionSource = src, indication = null, onClick = onNew)
                .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TeddIcon("plus", size = 14.dp, tint = TeddTokens.OnAction, stroke = 2.2.dp)
                Text("Nouvel objectif", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = TeddTokens.OnAction) }
        }
    }
}
