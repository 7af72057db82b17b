package org.dortador.project.ui.wall

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.valriza.db.Wall_card
import kotlinx.coroutines.launch
import org.dortador.project.db.TODAY_ISO
import org.dortador.project.db.repo.Wall
import org.dortador.project.db.repo.WallFilter
import org.dortador.project.ui.TeddSpace

@Composable
private fun WallBody(
    modifier: Modifier,
    compact: Boolean,
    ready: Boolean,
    cards: List<Wall_card>,
    filter: WallFilter,
    onFilter: (WallFilter) -> Unit,
    tag: String,
    onTag: (String) -> Unit,
    query: String,
    onQuery: (String) -> Unit,
    quoteShift: Int,
    onAnotherQuote: () -> Unit,
    openedAt: Long,
    actions: WallActions,
    onOpen: (Wall_card?, origin: Offset) -> Unit,
) {
    // Not keyed on filter, tag or query, so the scroll position carries across those changes.
    val gridState = rememberLazyStaggeredGridState()
    // Re-derive only when the input (list / filter / tag / query) changes, not on every
    // recomposition.
    val visible = remember(cards, filter, tag, query) { Wall.visible(cards, filter, tag, query) }
    // Built from every card, not the filtered list, so tags stay offered while a filter or tag is
    // applied.
    val allTags = remember(cards) { Wall.allTags(cards) }
    // TODAY_ISO is read here but is not a key. A changed value is only picked up when cards or
    // quoteShift change.
    val quote = remember(cards, quoteShift) {
        Wall.quoteOfDay(cards, TODAY_ISO, quoteShift)
    }
    // Counts quote cards across all cards, not just the filtered `visible` list.
    val allQuotes = remember(cards) { cards.count { it.kind == "quote" } }

    // Infinite feed: when browsing (no search query) with enough cards, the grid keeps
    // growing as it's scrolled. Otherwise the count is capped at the number of visible cards.
    val paginated = visible.size >= 8 && query.isBlank()
    // Page size starts at 30 and resets when the filter, tag or query changes.
    var limit by remember(filter, tag, query) { mutableIntStateOf(30) }
    // When paginated, `limit` is passed through even past `visible.size`. Otherwise it is capped.
    // For example, 5 visible cards with a limit of 30 render 5, while 12 visible cards and a blank
    // query render 30.
    val rendered = if (paginated) limit else minOf(limit, visible.size)
    // Used by the scroll-to-top button to scroll back to the top.
    val scope = rememberCoroutineScope()

    // Grow `limit` as the user nears the end of the rendered items.
    LaunchedEffect(gridState, filter, tag, query) {
        // snapshotFlow only emits when the last visible index changes. Scrolling within the same
        // last item never adds a second page.
        snapshotFlow {
            gridState.layoutInfo.visibleItemsInfo
                .lastOrNull()?.index ?: 0
        }.collect { last ->
            if (last >= gridState.layoutInfo.totalItemsCount - 6) {
                // A new page is added when the last laid-out index is within 6 of totalItemsCount.
                // For example, with 34 items the page grows once index 28 shows. This count
                // includes header rows, not just cards.
                limit += 30 // PAGE
            }
        }
    }

    // Shared with the grid content; kept across recompositions.
    val exited = remember { LinkedHashSet<Wall_card>() }
    // Show the scroll-to-top button once the first visible item is past index 3.
    val showScrollTop by remember { derivedStateOf { gridState.firstVisibleItemIndex > 3 } }
    // Whether the search field is open.
    var searching by remember { mutableStateOf(false) }
    // Outer padding: tighter on compact screens.
    val pad = if (compact) TeddSpace.S4 else TeddSpace.S8

    // Header rows ahead of the cards: one more when not compact.
    var HEADERSHIFT = 3 + if(!compact) {1} else {0}

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Compact screens get one column; wider ones fit as many columns of at least 250dp as
        // possible.
        LazyVerticalStaggeredGrid(
            modifier = Modifier.fillMaxSize(),
            columns = if (compact) StaggeredGridCells.Fixed(1) else StaggeredGridCells.Adaptive(250.dp),
            state = gridState,
            verticalItemSpacing = TeddSpace.S3,
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3),
            contentPadding = PaddingValues(
                start = pad,
                top = if (compact) TeddSpace.S4 else TeddSpace.S6,
                end = pad,
                // Clear the floating scroll-to-top button when it shows.
                bottom = 96.dp
            ),
        ) {
            // Arguments are positional, so their order must match gridItems' parameters.
            gridItems(
                    compact,
                    ready,
                    visible,
                    rendered,
                    query,
                    onQuery,
                    searching,
                    quote,
                    allQuotes,
                    onAnotherQuote,
                    onOpen,
                    actions,
                    filter,
                    onFilter,
                    allTags,
                    tag,
                    onTag,
                    cards,
                    paginated,
                    exited,
                    openedAt
            )
        }
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = pad, bottom = TeddSpace.S5),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.S3),
            horizontalAlignment = Alignment.End,
        ) {
            AnimatedVisibility(
                showScrollTop,
                enter = fadeIn() + scaleIn(),
                exit = fadeOut() + scaleOut(),
            ) {
                // Item 0 is the first header row, so this returns to the very top, above the
                // cards.
                WallRoundButton(
                    icon = "arrow-up",
                    primary = false,
                    label = "Retour en haut de la page",
                    modifier = Modifier,
                    onClick = { scope.launch { gridState.animateScrollToItem(0) } },
                )
            }

            // Compact-only button to add a new card.
            if (compact) {
                // Root-space centre of the button, used as the open origin. It stays Offset.Zero
                // until the first layout pass.
                var fabPos by remember { mutableStateOf(Offset.Zero) }
                WallRoundButton(
                    icon = "plus",
                    primary = true,
                    label = "Poser une carte",
                    modifier = Modifier.onGloballyPositioned { fabPos = it.boundsInRoot().center },
                    onClick = { onOpen(null, fabPos) },
                )
            }
        }

    }
}
