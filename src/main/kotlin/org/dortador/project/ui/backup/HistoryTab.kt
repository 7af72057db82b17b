/*
 * Renders backup history as lazy-list items: an info banner, then either an empty-state message or
 * one item per day. Entries are sorted newest first by timestamp and grouped on the first ten
 * characters of ts. Each day item is a header (day label, date, cycle count) above a rounded
 * surface of HistoryRows. Each row shows time, state badge, duration and the manual field, then a
 * line of per-zone values with a total on the right.
 */
package org.dortador.project.ui.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddSurface

/**
 * Shared corner shape for every day tile, passed to teddSurface so all tiles match.
 */
private val TileShape = RoundedCornerShape(8.dp)

/* --------------------- History tab --------------------- */

private fun LazyListScope.HistoryTab(logs: List<BackupEntry>) {
    // The banner is added before the empty check, so it shows even when there is no history.
    item { InfoBanner("Each row is one backup cycle. Newest first. Minutes per zone shown in zone order.") }

    // An empty list returns early, so nothing is sorted or grouped and the empty state is the only
    // item after the banner.
    if (logs.isEmpty()) {
        item { EmptyState("✅", "No history yet.", "Run a Backup Now to see your first cycle here.") }
        return
    }

    // Group by day
    val grouped: Map<String, List<BackupEntry>> = logs
        .sortedByDescending { it.ts }
        .groupBy { it.ts.take(10) }

    // groupBy keeps the order in which keys first appear in the sorted list, so days come out
    // newest first and entries inside each day stay newest first. Two entries whose ts share the
    // same first ten characters land in the same group and the same tile.
    grouped.forEach { (day, entries) ->
        // Day header followed by the day's tile
        item {
            Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = TeddSpace.S1),
                    horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text  = fmtDayLabel(day).uppercase(),
                        color = TeddTokens.inkMuted,
                        style = TeddType.overline,
                    )
                    Text(
                        text  = fmtDate(day),
                        color = TeddTokens.inkSubtle,
                        style = TeddType.monoSm.copy(fontSize = 11.sp),
                    )
                    // The weighted spacer takes the leftover width, which pushes the cycle count
                    // to the right edge of the header.
                    Spacer(Modifier.weight(1f))
                    // A group always has at least one entry, so the text reads "1 cycle" for one
                    // entry and, for example, "3 cycles" for three.
                    Text(
                        text  = "${entries.size} cycle${if (entries.size > 1) "s" else ""}",
                        color = TeddTokens.inkMuted,
                        style = TeddType.monoSm.copy(fontSize = 11.sp),
                    )
                }
                Column(
                    Modifier
                        .fillMaxWidth()
                        .teddSurface(TileShape),
                ) {
                    // The index counts within this day's group only, so the first row of each tile
                    // is drawn without a hairline above it.
                    entries.forEachIndexed { idx, e ->
                        HistoryRow(entry = e, first = idx == 0)
                    }
                }
            }
        }
    }
}

@Composable
fun HistoryRow(entry: BackupEntry, first: Boolean) {
    Column {
        // A divider goes above every row except the first, so rows are separated without a line at
        // the tile's top edge.
        if (!first) Hairline()
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Row 1: time · state · dur · by
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text  = fmtTime(entry.ts),
                    color = TeddTokens.ink,
                    style = TeddType.mono13,
                )
                Spacer(Modifier.width(10.dp))
                StateBadge(entry.state)
                Spacer(Modifier.width(10.dp))
                Text(
                    text  = fmtDuration(entry.duration_sec),
                    color = TeddTokens.inkMuted,
                    style = TeddType.mono13.copy(fontSize = 11.sp),
                )
                // The weighted spacer pushes the manual field to the right end of the first line.
                Spacer(Modifier.weight(1f))
                // The manual value is shown as given, with no formatting.
                Text(
                    text  = entry.manual,
                    color = TeddTokens.inkSubtle,
                    style = TeddType.mono13.copy(fontSize = 11.sp),
                )
            }
            // Row 2: per-zone minutes
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The cells are listed in a fixed order that sets the left-to-right order on
                // screen. The SG and MST cells read the cover fields but are formatted with
                // fmtMinutes, the same as the group minutes.
                val cells = listOf(
                    "Group 1" to entry.group1_min,
                    "Group 2" to entry.group2_min,
                    "SG"      to entry.sg_covers,
                    "MST"     to entry.mst_covers,
                )
                cells.forEach { (label, minutes) ->
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text  = label.uppercase(),
                            color = TeddTokens.inkSubtle,
                            style = TeddType.overline.copy(fontSize = 9.sp),
                        )
                        Text(
                            text  = fmtMinutes(minutes),
                            color = TeddTokens.inkMuted,
                            style = TeddType.mono13,
                        )
                    }
                }
                // The weighted spacer pushes the TOTAL column to the right edge, away from the
                // zone cells.
                Spacer(Modifier.weight(1f))
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text  = "TOTAL",
                        color = TeddTokens.inkSubtle,
                        style = TeddType.overline.copy(fontSize = 9.sp),
                    )
                    // The total comes from entry.total_min, not from adding up the cells shown
                    // beside it.
                    Text(
                        text  = fmtMinutes(entry.total_min),
                        color = TeddTokens.ink,
                        style = TeddType.mono13,
                    )
                }
            }
        }
    }
}

@Composable
private fun StateBadge(state: String) {
    // The tone is picked from the state string, while the pill shows that same string unchanged.
    val t = teddTone(state)
    TeddPill(text = state, tone = t, showDot = true, style = ToneStyle.Soft)
}
