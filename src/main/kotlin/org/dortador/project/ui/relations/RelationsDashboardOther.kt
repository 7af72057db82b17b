/*
 * Renders parts of a relations screen in Compose from a RelCtx and its RelationBoard: a dashboard
 * of count tiles and content blocks, a filterable people grid, a clickable person card, and four
 * row-list helpers for contacts, birthdays, rising and cooling people. The dashboard and the
 * people tab both fall back to EmptyRelations when their source list is empty, and lay things out
 * differently depending on ctx.compact. The people tab keeps its circle, sort and query in
 * remembered state and rebuilds the shown list from them each time it recomposes. The card and row
 * helpers read scores, tensions and birthdays from each PersonView and format them through
 * RelationDates and RelationScore.
 */
package org.dortador.project.ui.relations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.dortador.project.relations.Circle
import org.dortador.project.relations.PersonView
import org.dortador.project.relations.RelationBoard
import org.dortador.project.relations.RelationDates
import org.dortador.project.relations.RelationScore
import org.dortador.project.relations.TensionKind
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddClickable

// Left out of the build: the dashboard, people tab and person card of other versions (vitals
// tiles and link kinds, a paged people list, tensions). RelationsDashboard.kt builds those of this
// RelationBoard.

// Relations dashboard: an empty-state message when there are no views, otherwise
// a scrolling column of tiles and blocks that switches between compact and wide layouts.
@Composable
fun RelationsDashboard(ctx: RelCtx) {
    val board = ctx.board
    // Only the horizontal padding depends on ctx.compact: S4 in compact mode, S8 otherwise; the
    // top and bottom padding stay fixed.
    val pad = if (ctx.compact) TeddSpace.S4 else TeddSpace.S8
    // The early return comes before the Column, so no tiles or blocks appear when views are empty,
    // even if the board has links.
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
                // Each tile is a RowScope lambda because it uses Modifier.weight(1f), so it can
                // only be invoked inside a Row; the list lets the same tiles be placed in rows of
                // two or in one row.
                val viewCount = board.views.size
                VitalsTile(
                    label = "Clique ton cœur", value = "$viewCount", unit = "vues",
                    icon = Icons.Filled.VisibilityOff, sparkline = null, accent = TeddElement.Water,
                    trend = if (viewCount > 0) "↑ Ce mois-ci" else "Commence par une requête",
                    modifier = Modifier.weight(1f),
                )
            },
            {
                // Counts only the links whose kind is LinkKind.Link, with no upper limit.
                val linkCount = board.links.count { it.kind == LinkKind.Link }
                VitalsTile(
                    label = "Lignes dédiées", value = "$linkCount", unit = "actives",
                    icon = Icons.Filled.Bolt, sparkline = null, accent = TeddElement.Fire,
                    trend = "En préparation", modifier = Modifier.weight(1f),
                )
            },
            {
                // The beacon count is capped at 3, so seven beacon links display as 3.
                val beaconCount = board.links.count { it.kind == LinkKind.Beacon }.coerceAtMost(3)
                VitalsTile(
                    label = "Phares consultés", value = "$beaconCount", unit = "focus",
                    icon = Icons.Filled.Lightbulb, sparkline = null, accent = TeddElement.Electric,
                    trend = "↑ Lecture assistée", modifier = Modifier.weight(1f),
                )
            },
            {
                // The dust count is capped at 5; a count of 0 switches the trend text to the
                // empty-journal message.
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
            // chunked(2) splits the four tiles into two rows of two; with an odd count, the last
            // row would hold one tile stretched to full width by its weight.
            tiles.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
                    pair.forEach { it() }
                }
            }
        } else {
            // In wide mode all four tiles share one row, each weighted 1f, so each takes a quarter
            // of the width.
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
                // The leaderboard gets only the anchor view and the selection callback from ctx,
                // not ctx itself.
                LeaderboardBlock(
                    board = board, anchorView = ctx.anchorView,
                    onSelectView = ctx.onSelectView,
                )
            },
        )
        if (ctx.compact) {
            // In compact mode the blocks stack one per line in list order.
            blocks.forEach { it() }
        } else {
            // The eight blocks become four rows in list order: checkup with quarantine, daily read
            // with apps, recent requests with mediation graph, focus drops with leaderboard.
            blocks.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S4), verticalAlignment = Alignment.Top) {
                    pair.forEach { block -> Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { block() } }
                    if (pair.size == 1) Box(modifier = Modifier.weight(1f)) // keeps a lone block at half width
                }
            }
        }
    }
}

/**
 * People tab: every person you're currently mutual with. Search + circle filter the list and the
 * chosen sort orders it; the result is shown as a grid of person rows.
 */
@Composable
fun RelationsPeople(ctx: RelCtx) {
    // A null circle means no circle filter; these states are remembered locally, so they survive
    // recomposition of this composable only.
    var circle by remember { mutableStateOf<Circle?>(null) }
    var sort by remember { mutableStateOf<PeopleSort>(STAY_CONNECTED_OPTION) }
    var query by remember { mutableStateOf("") }
    // A null people source, a null page and an empty list all lead to the empty-state screen; this
    // check runs before any filtering.
    val people = ctx.people?.peoplePage?.items
    if (people.isNullOrEmpty()) {
        EmptyRelations(ctx)
        return
    }
    // A blank query passes everyone. The name match is a case-insensitive substring test, while
    // the number match uses the raw query, so "ann" matches "Anne" and "12" matches any number
    // containing 12.
    val shown = people
        .filter { query.isBlank() || query.lowercase() in it.name.lowercase() || query in it.number }
        .filter { circle == null || circle in it.circles }
        .let { list ->
            when (sort) {
                NAME_OPTION -> list.sortedBy { it.name }
                // Sorts by the last message time, falling back to matchedAt for people with no
                // message, most recent first.
                NEWEST_OPTION -> list.sortedByDescending { it.lastMessageAt?.seconds ?: it.matchedAt.seconds }
                else -> {
                    // Starred people first, each group alphabetical.
                    val (starred, rest) = list.partition { it.starred }
                    // This branch handles every sort other than NAME and NEWEST, so IMPORTANT and
                    // STAY_CONNECTED order the list the same way here.
                    starred.sortedBy { it.name } + rest.sortedBy { it.name }
                }
            }
        }

    // The empty flag reflects the filtered list, so when the filters exclude everyone the block
    // shows its emptyText instead of the empty-state screen.
    Block(
        title = "People",
        icon = "users",
        emptyText = "Relations only exist between people you've matched with.",
        empty = shown.isEmpty(),
    ) {
        Text(
            "All mutual matches in one place. Search and filter to find someone fast, " +
                    "or switch to calendar for upcoming reminders.",
            style = TeddType.body,
            color = TeddTokens.inkMuted,
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = TeddSpace.s2),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        ) {
            Chip(
                label = "All People",
                icon = "users",
                on = circle == null,
                onClick = { circle = null },
            )
            // There is one chip per Circle entry; the highlighted chip is found by identity
            // comparison with the selected circle.
            for (c in Circle.entries) {
                Chip(
                    label = CircleLabel[c],
                    icon = CircleIcon[c],
                    on = c === circle,
                    // Tapping the selected circle again clears the filter.
                    onClick = { circle = if (circle == c) null else c },
                )
            }
            Spacer(modifier = Modifier.weight(1f))
            // The toggle and the segmented control edit the same sort state: switching the toggle
            // on picks STAY_CONNECTED and switching it off picks IMPORTANT, while choosing NEWEST
            // or NAME shows the toggle as off.
            TeddToggle(
                title = "Stay connected",
                subtitle = "Show autostay people near the top",
                checked = sort == STAY_CONNECTED_OPTION,
                modifier = Modifier.widthIn(max = 340.dp),
                onChange = {
                    sort = if (it) STAY_CONNECTED_OPTION else IMPORTANT_OPTION
                },
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = TeddSpace.s2),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        ) {
            Field(
                value = query,
                onValueChange = { query = it },
                placeholder = "Search name or #number",
                modifier = Modifier.weight(1f),
            )
            // Options and labels are matched by position, so both lists must keep the same length
            // and order.
            TeddSegmentedToggle(
                value = sort,
                options = listOf(IMPORTANT_OPTION, STAY_CONNECTED_OPTION, NEWEST_OPTION, NAME_OPTION),
                labels = listOf(IMPORTANT_LABEL, STAY_CONNECTED_LABEL, NEWEST_LABEL, NAME_LABEL),
                onChange = { sort = it },
            )
        }

        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 150.dp),
            modifier = Modifier.fillMaxWidth().padding(top = TeddSpace.s2),
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s4),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s4),
        ) {
            // Keying by id keeps each cell's identity when the list is re-sorted; Compose requires
            // these ids to be unique within the shown list.
            items(shown, key = { it.id }) { view ->
                PersonRow(ctx, view, "", false)
            }
        }
    }
}

/**
 * Shows one person as a clickable card that calls ctx.openPerson with the view id; remember(ctx,
 * v) keeps the click lambda the same until ctx or v changes. Below the name come an optional
 * tension line, one activity sentence, a score bar coloured by the circle resolved through
 * Circle.of, and the tier label.
 */
@Composable
private fun PersonCard(ctx: RelCtx, v: PersonView, modifier: Modifier = Modifier) {
    val circle = Circle.of(v.data.circle)
    TeddCard(
        modifier.fillMaxWidth().teddClickable(remember(ctx, v) { { ctx.openPerson(v.id) } }),
        padding = PaddingValues(TeddSpace.s4),
    ) {
        Text(
            v.data.name,
            modifier = Modifier.testTag("person.card.${v.id}"),
            color = TeddTokens.ink,
            style = TeddType.titleSmall,
        )
        Spacer(Modifier.height(6.dp))
        // The tension line and its spacer appear only when v.tension is non-null.
        v.tension?.let {
            Text(
                "${TensionKind.label(it.kind)} · depuis ${RelationDates.ago(it.sinceDay)}",
                color = TeddTokens.laterite,
                style = TeddType.label,
            )
            Spacer(Modifier.height(6.dp))
        }
        val score = v.score
        // Recent action wins only when it falls within RECENT_ACTION_WINDOW_DAYS and actionCount
        // is positive. Otherwise a silenceDays of 0 gives the contacted wording and any other
        // value gives the not-contacted wording; with actionDays 2 and actionCount 0, for example,
        // the silence check decides.
        if (score.actionDays <= Constants.RECENT_ACTION_WINDOW_DAYS && score.actionCount > 0) {
            Text(
                "Tu es passé à l'acte il y a ${RelationDates.durationLabel(score.actionDays)}",
                color = TeddTokens.inkSoft,
                style = TeddType.bodySmall,
            )
        } else if (score.silenceDays == 0){
            Text(
                "Tu l'as contacté il y a ${RelationDates.durationLabel(score.silenceDays)}",
                color = TeddTokens.inkSoft,
                style = TeddType.bodySmall,
            )
        } else {
            Text(
                "Tu ne l'as pas contacté depuis ${RelationDates.durationLabel(score.silenceDays)}",
                color = TeddTokens.inkSoft,
                style = TeddType.bodySmall,
            )
        }
        Spacer(Modifier.height(6.dp))
        Spacer(Modifier.height(6.dp))
        ScoreBar(true, score.score, circle)
        Spacer(Modifier.height(6.dp))
        Text("→ ${score.tier.label}", color = TeddTokens.inkSoft, style = TeddType.label)
    }
}

/**
 * Lists at most the first five people in board.toContact, with a subtitle joining time since the
 * last contact and the contact rhythm label.
 */
@Composable
private fun ColumnScope.contactsBlock(board: RelationBoard, ctx: RelCtx) {
    board.toContact.take(5).forEach { v ->
        PersonRow(
            ctx,
            v,
            "${RelationDates.ago(v.score.silenceDays)} · ${RelationDates.rhythmLabel(v.data.rhythmDays)}",
        ) {
            // The erosion badge appears only for a positive currentErosion and is shown with a
            // leading minus sign.
            if (v.score.currentErosion > 0.0) {
                Text(
                    "−${RelationScore.format(v.score.currentErosion)}",
                    color = TeddTokens.danger,
                    style = TeddType.label,
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.birthdaysBlock(board: RelationBoard, ctx: RelCtx) {
    // Lists at most the first five upcoming birthdays; the age being turned comes from the
    // birthday and ctx.today.
    board.birthdays.take(5).forEach { v ->
        val turning = RelationDates.turning(v.data.birthday, ctx.today)
        PersonRow(
            ctx,
            v,
            listOfNotNull(
                RelationDates.formatBirthday(v.data.birthday),
                turning?.let { "$it ans" },
                v.data.likes.take(2).joinToString(", ").ifEmpty { null }?.let { "aime : $it" },
            ).joinToString(" · "),
        ) {
            // A birthdayIn of 0 reads as today, otherwise it reads as a countdown; 7 days or
            // fewer, for example 3, switches to the laterite colour.
            Text(
                if (v.birthdayIn == 0) "Aujourd'hui" else "J−${v.birthdayIn}",
                color = if (v.birthdayIn!! <= 7) TeddTokens.laterite else TeddTokens.inkMuted,
                style = TeddType.label,
            )
        }
    }
}

@Composable
private fun ColumnScope.risingBlock(board: RelationBoard, ctx: RelCtx) {
    // Unlike the contacts and birthdays lists, every rising entry is shown with no limit, with the
    // tier label as the subtitle and the trend at the end of the row.
    board.rising.forEach { v ->
        PersonRow(ctx, v, sub = v.score.tier.label) { TrendText(v.score.trend) }
    }
}

@Composable
private fun ColumnScope.coolingBlock(board: RelationBoard, ctx: RelCtx) {
    // Like the rising list, every cooling entry is shown with no limit, with the tier label as the
    // subtitle and the trend at the end of the row.
    board.cooling.forEach { v ->
        PersonRow(ctx, v, sub = v.score.tier.label) { TrendText(v.score.trend) }
    }
}
