package org.dortador.project.ui.relations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.dortador.project.ui.TeddSpace

// Relations dashboard: an empty-state message when there are no views, otherwise
// a scrolling column of tiles and blocks that switches between compact and wide layouts.
@Composable
fun RelationsDashboard(ctx: RelCtx) {
    val board = ctx.board
    val pad = if (ctx.compact) TeddSpace.S4 else TeddSpace.S8
    // An empty board skips the tiles and blocks entirely rather than showing zero counts.
    if (board.views.isEmpty()) {
        EmptyRelations(ctx)
        return
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = pad, top = TeddSpace.S2, end = pad, bottom = TeddSpace.S12),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S4),
    ) {
        // Tiles
        val tiles: List<@Composable RowScope.() -> Unit> = listOf(
            {
                // The early return above means at least one view exists whenever this tile is
                // built.
                val viewCount = board.views.size
                VitalsTile(
                    label = "Clique ton cœur", value = "$viewCount", unit = "vues",
                    icon = Icons.Filled.VisibilityOff, sparkline = null, accent = TeddElement.Water,
                    trend = if (viewCount > 0) "↑ Ce mois-ci" else "Commence par une requête",
                    modifier = Modifier.weight(1f),
                )
            },
            {
                val linkCount = board.links.count { it.kind == LinkKind.Link }
                VitalsTile(
                    label = "Lignes dédiées", value = "$linkCount", unit = "actives",
                    icon = Icons.Filled.Bolt, sparkline = null, accent = TeddElement.Fire,
                    trend = "En préparation", modifier = Modifier.weight(1f),
                )
            },
            {
                // Capped at three, so five beacon links show 3; the Link count above has no cap.
                val beaconCount = board.links.count { it.kind == LinkKind.Beacon }.coerceAtMost(3)
                VitalsTile(
                    label = "Phares consultés", value = "$beaconCount", unit = "focus",
                    icon = Icons.Filled.Lightbulb, sparkline = null, accent = TeddElement.Electric,
                    trend = "↑ Lecture assistée", modifier = Modifier.weight(1f),
                )
            },
            {
                // Capped at five, so seven dust links show 5 and the "Journal vide" trend appears
                // only when there are none.
                val dustCount = board.links.count { it.kind == LinkKind.Dust }.coerceAtMost(5)
                VitalsTile(
                    label = "Poussière consultée", value = "$dustCount", unit = "entrées",
                    icon = Icons.Filled.Air, sparkline = null, accent = TeddElement.Air,
                    trend = if (dustCount > 0) "→ Historique" else "Journal vide",
                    modifier = Modifier.weight(1f),
                )
            },
        )

        // Compact layout: tiles in rows of two; wide layout: all tiles in one row
        if (ctx.compact) {
            // Tiles are RowScope lambdas, so they must be invoked inside a Row for their weight
            // modifiers; four tiles give two rows of two.
            tiles.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
                    pair.forEach { it() }
                }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S4)) {
                tiles.forEach { it() }
            }
        }

        // Blocks
        val blocks: List<@Composable () -> Unit> = listOf(
            { CheckupBlock(board, ctx) },
            { QuarantineBlock(board, ctx) },
            { DailyReadBlock(board, ctx) },
            { AppsBlock(board, ctx) },
            { RecentRequestsBlock(board, ctx) },
            { MediationGraphBlock(board) },
            { FocusDropsBlock(board, ctx) },
            {
                LeaderboardBlock(
                    board = board, anchorView = ctx.anchorView,
                    onSelectView = ctx.onSelectView,
                )
            },
        )
        if (ctx.compact) {
            // Compact mode stacks blocks full width in list order, matching the left-then-right
            // order of the wide rows.
            blocks.forEach { it() }
        } else {
            // Eight blocks give four rows of two; an odd count leaves one block alone on its last
            // row.
            blocks.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S4), verticalAlignment = Alignment.Top) {
                    // Each block sits in a weighted Box so both halves of a row get equal width;
                    // weight is only available inside the RowScope.
                    pair.forEach { block -> Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { block() } }
                    if (pair.size == 1) Box(modifier = Modifier.weight(1f)) // keeps a lone block at half width
                }
            }
        }
    }
}
