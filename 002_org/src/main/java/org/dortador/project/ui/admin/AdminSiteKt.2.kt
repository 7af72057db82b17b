package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import org.dortador.project.server.ServerSiteStats
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Body of the visits card: the explanatory caption, one tile per period,
// then either an empty-state caption or two rows of count lists.
@Composable
private fun ColumnScope.visitsCardContent(v: ServerSiteStats, compact: Boolean) {
  Column(
    verticalArrangement = Arrangement.spacedBy(TeddSpace.S4),
    horizontalAlignment = Alignment.Start,
  ) {
    Text(
      "Visiteurs distincts et pages vues, comptés par le serveur à chaque page ouverte. " +
      "Sans cookie : un visiteur est une empreinte qui change chaque jour.",
      color = TeddTokens.inkMuted, style = TeddType.caption,
    )
    // Only today's label agrees in number: above 1 both words take an "s" (0 or 1 gives "1 page
    // vue", 2 gives "2 pages vues"), while the 7- and 30-day labels are always plural.
    val tiles = listOf(
      Triple("AUJOURD'HUI", v.visitors_today,
        "${v.views_today} page${if (v.views_today > 1) "s" else ""} vue" +
          if (v.views_today > 1) "s" else ""),
      Triple("7 JOURS", v.visitors_7d, "${v.views_7d} pages vues"),
      Triple("30 JOURS", v.visitors_30d, "${v.views_30d} pages vues"),
    )
    // Compact stacks the tiles one per row; otherwise all three share a row.
    FlowRow(
      horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3),
      verticalArrangement = Arrangement.spacedBy(TeddSpace.S3),
      maxItemsInEachRow = if (compact) 1 else 3,
    ) {
      visitsCardTiles(tiles, this)
    }
    // The empty-state caption appears only when all three 30-day sources are empty; any one of
    // them with data shows both rows.
    if (v.top_pages_30d.isEmpty() && v.app_views_30d == 0L && v.downloads_30d.isEmpty()) {
      Text(
        "Aucune visite comptée pour l'instant : le site reçoit la balise à sa prochaine reconstruction.",
        color = TeddTokens.inkMuted, style = TeddType.caption,
      )
    } else {
      // Two rows, each holding two keyed lists laid out by the same column helper.
      visitsCardColumns(compact, listOf(
        "pages" to { visitsCardPages(v) },
        "from" to { visitsCardFrom(v) },
      ))
      visitsCardColumns(compact, listOf(
        "dl" to { visitsCardDl(v) },
        "app" to { visitsCardApp(v) },
      ))
    }
  }
}
