/*
 * Renders a feed screen that loads feed items once per effect run, keeps those from the last seven
 * days, and falls back to the repository's recent items when none are that new. The list then
 * shows either an empty-digest message or a lazily built column of article rows, each opening its
 * relation through onOpenRelation. Two private card helpers lay out value-over-label tiles and
 * titled blocks on the same spacing and colour tokens.
 */
package org.dortador.project.ui.relations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.first
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens

@Composable
fun RelationsDashboard(container: AppContainer, onOpenRelation: (String) -> Unit, modifier: Modifier = Modifier) {
    var items by remember { mutableStateOf<List<FeedItem>>(emptyList()) }

    var refreshTick by remember { mutableStateOf(0) }

    // The effect reruns whenever container or refreshTick changes, and first() takes only one
    // snapshot of the feed flow, so later emissions do not update items until a rerun.
    LaunchedEffect(container, refreshTick) {
        // The cutoff is in seconds and is compared directly with each item's timestamp: with a
        // clock of 1,000,000 s it is 1,000,000 − 604,800 = 395,200.
        val cutoff = System.currentTimeMillis() / 1000L - 7 * 86400L
        val weekly = container.feedRepository.observeFeed().first()
            .filter { it.timestamp >= cutoff }
        // ifEmpty only calls recent(20) when the weekly filter kept nothing; if that also returns
        // nothing, items stays empty.
        items = weekly.ifEmpty { container.feedRepository.recent(20) }
    }

    Column(modifier.fillMaxSize().padding(TeddSpace.s4), verticalArrangement = Arrangement.spacedBy(TeddSpace.s4)) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
        ) {
            // The weight lets the title fill whatever width the row has left.
            Text(
                "Feed",
                style = TeddTokens.typography.title,
                color = TeddTokens.ink,
                modifier = Modifier.weight(1f),
            )

        }

        // This branch also shows before the first load finishes, because items starts as an empty
        // list.
        if (items.isEmpty()) {
            Text(
                "Your weekly digest is empty. After a while, with some matches, this will be filled!",
                style = TeddTokens.typography.body,
                color = TeddTokens.inkSoft,
            )
        } else {
            // Keyed on items, so the counts map resets to empty whenever a new list is loaded; an
            // article id with no entry yields a null count.
            var contentCounts by remember(items) { mutableStateOf<Map<String, Int>>(emptyMap()) }

            LazyColumn(verticalArrangement = Arrangement.spacedBy(TeddSpace.s4)) {
                // Keying by id keeps each row's state with its item when the list changes, so ids
                // must be unique within the list or LazyColumn fails.
                items(items, key = { it.id }) { item ->
                    FeedArticleRow(
                        item = item,
                        contentCount = contentCounts[item.articleId],
                        verifiedGeo = null,
                        verifiedTopic = null,
                        onClick = { onOpenRelation(item.relationId) },
                    )
                }
            }
        }
    }
}

// A card that takes an equal share of the row's width and shows a value above its label.
@Composable
private fun RowScope.StatTile(value: String, label: String, color: Color = TeddTokens.ink) {
    TeddCard(
        modifier = Modifier.weight(1f),
        contentPadding = PaddingValues(TeddSpace.s4),
    ) {
        Text(
            value,
            style = TeddTokens.typography.title,
            color = color,
        )
        Text(
            label,
            style = TeddTokens.typography.body,
            color = TeddTokens.inkSoft,
        )
    }
}

// A titled card that shows emptyText instead of its content when empty is set.
@Composable
private fun Block(
    title: String,
    icon: String,
    emptyText: String,
    empty: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    TeddCard(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(TeddSpace.s4),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
        ) {
            // The icon is plain text drawn in the title style, so it matches the heading's size.
            Text(icon, style = TeddTokens.typography.title)
            Text(
                title,
                style = TeddTokens.typography.title,
                color = TeddTokens.ink,
            )
        }
        if (empty) {
            Text(
                emptyText,
                style = TeddTokens.typography.body,
                color = TeddTokens.inkSoft,
            )
        } else {
            content()
        }
    }
}
