package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import org.dortador.project.server.ServerSiteStats
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Sections of the visits card: top pages, referrers, downloads and app usage over the last 30 days.
// CountList and PLATFORMS are declared elsewhere in this file.
@Composable
private fun topPagesSection(stats: ServerSiteStats) {
    // Rows keep the order the stats give; nothing is sorted or trimmed here.
    CountList(
        title = "PAGES LES PLUS LUES · 30 JOURS",
        rows = stats.top_pages_30d.map { it.path to it.views },
        empty = "Aucune page vue.",
    )
}

@Composable
private fun referrersSection(stats: ServerSiteStats) {
    // Each referrer's origin is carried in its path field.
    CountList(
        title = "D'OÙ ILS VIENNENT · 30 JOURS",
        rows = stats.referrers_30d.map { it.path to it.views },
        empty = "Pas encore de provenance.",
    )
}

// Download paths are shown by their platform label when one is known, else by the raw path.
@Composable
private fun downloadsSection(stats: ServerSiteStats) {
    // If several PLATFORMS entries share a path, the first one's label wins.
    CountList(
        title = "TÉLÉCHARGEMENTS · 30 JOURS",
        rows = stats.downloads_30d.map { (PLATFORMS.firstOrNull { p -> p.first == it.path }?.second ?: it.path) to it.views },
        empty = "Aucun téléchargement compté : les cartes du site passent par le serveur depuis la 3.19.0.",
    )
}

@Composable
private fun appUsageSection(stats: ServerSiteStats) {
    Column(
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s1),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("L'APPLI DANS LE NAVIGATEUR · 30 JOURS", style = TeddType.overline, color = TeddTokens.inkMuted)
        // Zero views shows the empty message whatever the visitor count. Otherwise a word takes
        // "s" only when its count is above one, so 1 visitor and 3 views read "1 visiteur · 3
        // ouvertures".
        Text(
            text = if (stats.app_views_30d == 0L) "Aucune ouverture comptée."
            else "${stats.app_visitors_30d} visiteur${if (stats.app_visitors_30d > 1L) "s" else ""} · " +
                "${stats.app_views_30d} ouverture${if (stats.app_views_30d > 1L) "s" else ""}",
            style = TeddType.monoSm,
            color = TeddTokens.ink,
        )
    }
}
