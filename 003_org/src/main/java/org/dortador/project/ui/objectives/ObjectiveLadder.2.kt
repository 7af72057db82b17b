package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.teddClickable
import org.dortador.project.ui.teddSurface

// Retrait horizontal des cartes d'étape.
private val LadderInset = 0.dp

// Carte d'une étape : en-tête (numéro, titre, chevron, pourcentage), barre, dates,
// puis les sous-étapes quand la carte est ouverte.
@Composable
private fun LadderStepCard(
    index: Int,
    step: LadderStep,
    ladder: Ladder,
    color: Color,
    reveal: Float,
    open: Boolean,
    onToggle: () -> Unit,
    onEditDates: (LadderBar, Boolean) -> Unit,
) {
    val bar = step.bar
    val hasSubs = step.subs.isNotEmpty()
    Column(
        modifier = Modifier.fillMaxWidth().teddSurface(RoundedCornerShape(TeddTokens.rMd))
            .padding(horizontal = LadderInset, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // En-tête : numéro et titre (cliquables s'il y a des sous-étapes), chevron, pourcentage.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The weight keeps the percentage pinned at the right end. Without sub-steps the row
            // takes no clicks, so the card cannot be toggled.
            Row(
                modifier = Modifier.weight(1f)
                    .then(if (hasSubs) Modifier.teddClickable(onToggle, RoundedCornerShape(TeddTokens.rXs)) else Modifier),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // index is zero-based and shown one-based, padded to two digits: 0 gives "01", 11
                // gives "12"; padStart never truncates, so 99 gives "100".
                Text(
                    text = (index + 1).toString().padStart(2, '0'),
                    modifier = Modifier.clip(RoundedCornerShape(TeddTokens.rXs)).background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rXs)).padding(horizontal = 6.dp, vertical = 2.dp),
                    color = TeddTokens.inkMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp,
                )
                // fill = false lets a long title shrink and ellipsize while the chevron stays
                // right after the text instead of being pushed to the far edge.
                Text(bar.title, modifier = Modifier.weight(1f, fill = false), color = TeddTokens.ink, overflow = TextOverflow.Ellipsis, maxLines = 1, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                // Chevron replié → ouverte.
                if (hasSubs) Box(modifier = Modifier.size(16.dp).rotate(if (open) 90f else 0f), contentAlignment = Alignment.Center) {
                    TeddIcon("chevron", size = 11.dp, tint = TeddTokens.inkMuted)
                }
            }
            Text("${bar.progress} %", color = TeddTokens.inkMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        }
        LadderTrack(ladder, bar, color, reveal, height = 14.dp)
        Box(modifier = Modifier.offset(x = (-5).dp), contentAlignment = Alignment.TopStart) {
            // true marks the step's own bar; sub-step chips pass false, so the callback can tell
            // which kind of bar is being edited.
            LadderDatesChip(bar, { onEditDates(bar, true) })
        }
        // Shown only when open and non-empty; an open card with no sub-steps shows nothing extra.
        if (hasSubs && open) Column(modifier = Modifier.padding(top = 2.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            step.subs.forEach { sub ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                        // A done sub-step's dot takes the step colour, an open one the neutral
                        // line colour.
                        Box(Modifier.size(6.dp).background(if (sub.done) color else TeddTokens.lineStrong, CircleShape))
                        Text(sub.title, modifier = Modifier.weight(1f), color = if (sub.done) TeddTokens.inkMuted else TeddTokens.ink, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp, textDecoration = if (sub.done) TextDecoration.LineThrough else null)
                        LadderDatesChip(sub, { onEditDates(sub, false) }, small = true)
                    }
                    // Receives the same ladder, colour and reveal as the step's main bar, only
                    // thinner.
                    LadderTrack(ladder, sub, color, reveal, height = 6.dp)
                }
            }
        }
    }
}
