package org.dortador.project.ui.relations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.relations.Circle
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * A titled card: overline heading (icon + upper-cased title), then either the empty text or the
 * content rows.
 */
@Composable
private fun Block(
    title: String,
    icon: String,
    emptyText: String,
    empty: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    TeddCard {
        Row(
            modifier = Modifier.padding(bottom = TeddSpace.s3),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        ) {
            TeddIcon(icon, size = 14.dp, color = TeddTokens.inkMuted)
            Text(title.uppercase(), style = TeddType.overline, color = TeddTokens.inkMuted)
        }
        // When empty, the content lambda is never invoked.
        if (empty) {
            Text(emptyText, style = TeddType.body, color = TeddTokens.inkSubtle)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s2), content = content)
        }
    }
}

/**
 * People tab: every person you're currently mutual with. Search + circle filter the list and the
 * chosen sort orders it; the result is shown as a grid of person rows.
 */
@Composable
fun RelationsPeople(ctx: RelCtx) {
    var circle by remember { mutableStateOf<Circle?>(null) }
    var sort by remember { mutableStateOf<PeopleSort>(STAY_CONNECTED_OPTION) }
    var query by remember { mutableStateOf("") }
    val people = ctx.people?.peoplePage?.items
    // A missing or empty page shows the full empty screen. A list emptied by search or filters
    // instead shows the block's own empty text.
    if (people.isNullOrEmpty()) {
        EmptyRelations(ctx)
        return
    }
    // A blank query keeps everyone. The name matches case-insensitively, while the number matches
    // as a plain substring.
    val shown = people
        .filter { query.isBlank() || query.lowercase() in it.name.lowercase() || query in it.number }
        .filter { circle == null || circle in it.circles }
        .let { list ->
            when (sort) {
                // Natural String order is case-sensitive, so uppercase names sort before lowercase
                // ones. The sort is stable, so equal names keep their incoming order.
                NAME_OPTION -> list.sortedBy { it.name }
                // Most recent activity first: the last message time, or the match time for people
                // never messaged. A match at 500 s with no messages ranks above a message at 400
                // s.
                NEWEST_OPTION -> list.sortedByDescending { it.lastMessageAt?.seconds ?: it.matchedAt.seconds }
                else -> {
                    // Starred people first, each group alphabetical.
                    val (starred, rest) = list.partition { it.starred }
                    // This branch serves both the stay-connected and important options, so the two
                    // currently give the same order.
                    starred.sortedBy { it.name } + rest.sortedBy { it.name }
                }
            }
        }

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
            for (c in Circle.entries) {
                Chip(
                    label = CircleLabel[c],
                    icon = CircleIcon[c],
                    on = c === circle,
                    // Tapping the selected circle again clears the filter.
                    onClick = { circle = if (circle == c) null else c },
                )
            }
            // Takes the leftover width so the toggle sits at the row's end.
            Spacer(modifier = Modifier.weight(1f))
            // Turning the toggle off selects the important sort, not the previous one. It shows as
            // off whenever newest or name is chosen.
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
            TeddSegmentedToggle(
                value = sort,
                options = listOf(IMPORTANT_OPTION, STAY_CONNECTED_OPTION, NEWEST_OPTION, NAME_OPTION),
                labels = listOf(IMPORTANT_LABEL, STAY_CONNECTED_LABEL, NEWEST_LABEL, NAME_LABEL),
                onChange = { sort = it },
            )
        }

        // Fits as many columns of at least 150 dp as the width allows.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 150.dp),
            modifier = Modifier.fillMaxWidth().padding(top = TeddSpace.s2),
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s4),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s4),
        ) {
            // Ids are used as item keys, so they must be unique within the shown list.
            items(shown, key = { it.id }) { view ->
                PersonRow(ctx, view, "", false)
            }
        }
    }
}
