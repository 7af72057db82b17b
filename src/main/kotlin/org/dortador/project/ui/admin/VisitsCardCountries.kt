/*
 * Renders the site-visit card from a ServerSiteStats. With no visits it shows only a message under
 * the title. Otherwise it shows two tile grids, one for today, week and total counts and one for
 * audience kinds, then count lists by device type and by country, then a footnote. The compact
 * flag chooses between a side-by-side layout, with tiles on the left and lists on the right, and a
 * stacked layout.
 */
package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import org.dortador.project.server.ServerSiteStats
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * Reads only the stats and the compact flag and remembers nothing, so each recomposition rebuilds
 * the card from the values passed in.
 */
@Composable
private fun VisitsCard(v: ServerSiteStats, compact: Boolean) {
    TeddCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(TeddSpace.s5),
        title = "Visites du site",
        titleIcon = "globe",
    ) {
        // An empty total returns from the card content only, so the card still shows its title,
        // but the stat grids, count lists and footnote are skipped.
        if (v.total == 0L) {
            Text("Aucune visite enregistrée pour l’instant.", color = TeddTokens.inkMuted, style = TeddType.callout)
            return@TeddCard
        }
        // This is built once and shared by both layouts. The rows keep the iteration order of
        // byCountry.
        val countryEntries = v.byCountry.entries.map { it.key to it.value }
        if (!compact) {
            Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s7)) {
                Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
                    // The wide grids tint four of the six tiles: Aujourd’hui with cobalt, Parents
                    // with berry, Adultes with the classic colour and Inconnus with ember. The
                    // other tiles pass no colour arguments.
                    StatGrid(
                        listOf(
                            StatTile("globe", "Aujourd’hui", v.today.toString(), TeddTokens.cobalt(0.12f), TeddTokens.cobalt(0.20f)),
                            StatTile("clock", "7 jours", v.week.toString()),
                            StatTile("checkmark", "Total", v.total.toString()),
                        ),
                    )
                    // The Parents tile shows uniqueSessions rather than a separate parent count,
                    // so any change to what uniqueSessions counts changes this tile too.
                    StatGrid(
                        listOf(
                            StatTile("parent", "Parents · famille", v.uniqueSessions.toString(), TeddTokens.berry(0.10f), TeddTokens.berry(0.20f)),
                            StatTile("award", "Adultes · enseignants", v.adults.toString(), TeddTokens.classicColor.copy(alpha = 0.10f)),
                            StatTile("info", "Inconnus*", v.unknowns.toString(), TeddTokens.ember(0.10f)),
                        ),
                    )
                }
                // Only this column is weighted: the tile column keeps its natural width and the
                // count lists fill whatever width is left.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(TeddSpace.s5)) {
                    CountList("Par type d’appareil", v.byDeviceType.entries.map { it.key to it.value }, "—")
                    CountList("Par pays", countryEntries, "—")
                }
            }
        } else {
            // The compact grids pass minColumns = 3 and no colours, so the tints of the wide
            // layout are not applied here.
            StatGrid(
                listOf(
                    StatTile("globe", "Aujourd’hui", v.today.toString()),
                    StatTile("clock", "7 jours", v.week.toString()),
                    StatTile("checkmark", "Total", v.total.toString()),
                ),
                minColumns = 3,
            )
            StatGrid(
                listOf(
                    StatTile("parent", "Parents · familles", v.uniqueSessions.toString()),
                    StatTile("award", "Adultes · enseignants", v.adults.toString()),
                    StatTile("info", "Inconnus*", v.unknowns.toString()),
                ),
                minColumns = 3,
            )
            // These are the same two lists as in the wide layout, stacked under the grids instead
            // of placed in a weighted side column. Both layouts pass "—" as the third argument.
            CountList("Par type d’appareil", v.byDeviceType.entries.map { it.key to it.value }, "—")
            CountList("Par pays", countryEntries, "—")
        }
        // This explains the asterisk on the "Inconnus*" tile. Both layouts reach it.
        Text(
            "*Les « inconnus » sont souvent des navigateurs automatisés (robots, sauvegardes, aperçus de liens) ; la version web n’installe pas de cookie pour les compter.",
            color = TeddTokens.inkSubtle,
            style = TeddType.caption2,
        )
    }
}

