package org.dortador.project.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.server.ServerStats
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

@Composable
private fun ActivityTiles(stats: ServerStats, compact: Boolean) {
    val tiles = listOf(
        Triple("EN LIGNE", stats.online_now, "application ouverte maintenant"),
        Triple("AUJOURD'HUI", stats.active_today, "sur ${stats.accounts} compte${if (stats.accounts > 1) "s" else ""}"),
        Triple("7 JOURS", stats.active_7d, "comptes actifs"),
        Triple("30 JOURS", stats.active_30d, "comptes actifs"),
    )
    // Détail par appareil, résumé sur une seule ligne.
    val byPlatform = stats.devices.joinToString(" · ") {
        "${it.platform_name} ${it.accounts}"
    }
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
        // En mode compact, au plus 2 tuiles par rangée (4 sinon).
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.S3),
            maxItemsInEachRow = if (compact) 2 else 4,
        ) {
            ActivityTilesFlowContent(
                tiles,
                scope = this,
            )
        }
        // joinToString returns an empty string when devices is empty, so the line is hidden.
        if (byPlatform.isNotEmpty()) {
            Text(
                "Appareils : " + byPlatform,
                color = TeddTokens.inkMuted,
                style = TeddType.monoSm.copy(fontSize = 11.sp),
            )
        }

        // Mini histogramme des comptes créés par semaine.
        if (stats.signups_by_week.isNotEmpty()) {
            // The floor of 1 avoids dividing by zero when every week is 0; all bars then stay at 4
            // dp. maxOf would throw on an empty list, which the check above rules out.
            val max = stats.signups_by_week.maxOf { it.accounts }.coerceAtLeast(1)
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
                Text("COMPTES CRÉÉS · 8 SEMAINES", color = TeddTokens.inkMuted, style = TeddType.overline)
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                    for (w in stats.signups_by_week) {
                        // Bar height runs from 4 dp for an empty week to 24 dp for the busiest
                        // one. Multiplying before dividing keeps precision if the counts are
                        // integers. For example, with a max of 10, a week of 5 gives 4 + 20*5/10 =
                        // 14 dp.
                        val h = (4 + (20 * w.accounts / max)).toInt()
                        Box(
                            Modifier
                                .width(14.dp)
                                .height(h.dp)
                                .background(
                                    if (w.accounts > 0) TeddTokens.limeStrong else TeddTokens.line,
                                    RoundedCornerShape(2.dp),
                                ),
                        )
                    }
                }
                // Drops the first five characters of week_start; a shorter string would throw.
                Text(
                    stats.signups_by_week.joinToString(" · ") { "S${it.week_start.substring(5)}: ${it.accounts}" },
                    color = TeddTokens.inkMuted, style = TeddType.monoSm.copy(fontSize = 11.sp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
