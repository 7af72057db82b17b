package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddRing
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Summary hero card of the objectives screen:
// a progress ring beside the active and done counts.
@Composable
fun ObjectivesCompactHero(avgProgress: Int, totalCount: Int, activeCount: Int, doneCount: Int) {
    // Outer padding comes first so the gap sits outside the card. The background and border share
    // the clip's shape so the corners line up, and the inner 20dp padding comes last to inset only
    // the content.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(TeddTokens.RLg))
            .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.RLg))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.RLg))
            .padding(20.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
            TeddRing(avgProgress, size = 84.dp, stroke = 7.dp, text = "%")
            // The weight lets the column fill the width left after the 84dp ring and the 20dp gap.
            Column(modifier = Modifier.weight(1f)) {
                Text("CAP GÉNÉRAL", color = TeddTokens.inkMuted, style = TeddType.overline)
                Spacer(Modifier.height(4.dp))
                Text("$activeCount en cours", color = TeddTokens.ink, style = TeddType.title2)
                Spacer(Modifier.height(2.dp))
                // The "s" is added only when doneCount is above 1, so 0 and 1 both read "terminé"
                // and 2 reads "terminés", following French plural rules.
                Text(
                    "$doneCount terminé${if (doneCount > 1) "s" else ""} · $totalCount au total",
                    color = TeddTokens.inkMuted,
                    style = TeddType.caption,
                )
            }
        }
    }
}
