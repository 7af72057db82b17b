/*
 * Renders an admin card that summarizes visit totals for mobile and desktop. It shows a header,
 * then either a muted placeholder when both visitor counts are zero, or a row of two tiles. Each
 * tile shows a label, the unique visitor count in large monospace text, and a caption with the
 * view count. Being a private top-level function, it can only be called from within this file.
 */
package org.dortador.project.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Card « Visites » : un bloc plein par visiteurs uniques (mobile,
// desktop). Vide avant la 1re consultation.
@Composable
private fun VisitsCard(visits: VisitsTotals) {
    // Only the visitor counts decide emptiness; view counts are ignored. If both visitor counts
    // are zero but views are nonzero, the placeholder still shows.
    val noData = visits.mobile == 0L && visits.desktop == 0L
    // The list order sets the display order, with Mobile first and Desktop second.
    val tiles = listOf(
        Triple("Mobile", visits.mobile, "${visits.mobileViews} vues"),
        Triple("Desktop", visits.desktop, "${visits.desktopViews} vues"),
    )
    val empty = "Aucune visite"

    Card {
        CardHead(icon = Icons.Default.Visibility, title = "Visites")
        // With maxItemsInEachRow = 2 and weight(1f) on each tile, the two tiles split one row
        // equally.
        if (noData) Text(empty, color = TeddTokens.inkMuted, style = TeddType.bodyM)
        else FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.S5),
            maxItemsInEachRow = 2,
        ) {
            // One tile per entry: label, visitor count and a one-line caption.
            tiles.forEach { (label, visitors, views) ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rMd))
                        .padding(TeddSpace.S4),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(label, color = TeddTokens.inkMuted, style = TeddType.overline)
                    Text(
                        visitors.toString(),
                        color = TeddTokens.ink,
                        style = TeddType.monoSm.copy(fontSize = 26.sp),
                    )
                    // The plural "s" is added only above one, so 0 and 1 both read "visiteur". For
                    // example, 3 visitors with 12 views gives "visiteurs · 12 vues".
                    Text(
                        "visiteur${if (visitors > 1L) "s" else ""} \u00b7 $views",
                        color = TeddTokens.inkMuted,
                        style = TeddType.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
