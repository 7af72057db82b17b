package org.dortador.project.ui.wall

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import com.valriza.db.Wall_card
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.db.repo.Wall
import org.dortador.project.db.repo.WallFilter
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

// This file holds one part of the wall screen's file: the grid body's item
// builders and their helpers, the header search icon, the scroll-up button,
// the floating button position and state accessors, and the wrappers that
// re-run the header, filters, empty state and round button with their arguments.
// Members used here but declared in other parts:
//   private fun tileKey(shown: List<Wall_card>, i: Int, endless: Boolean): String
//   private fun WallHeader(compact: Boolean, query: String, onQuery: (String) -> Unit, searching: Boolean, onToggleSearch: () -> Unit)
//   private fun WallFilters(filter: WallFilter, onFilter: (WallFilter) -> Unit, tags: List<String>, tag: String, onTag: (String) -> Unit)
//   private fun WallEmpty(empty: Boolean, compact: Boolean)
//   private fun WallRoundButton(icon: String, primary: Boolean, label: String, modifier: Modifier, onClick: () -> Unit)
//   private fun WallBodyOpenFromTap(onOpen: (Wall_card, Offset) -> Unit, card: Wall_card, from: Offset)
//   private fun WallBodyHeaderItem(compact: Boolean, query: String, onQuery: (String) -> Unit, searchingState: MutableState<Boolean>, itemScope: LazyStaggeredGridItemScope)
//   private fun WallBodyEntryItem(actions: WallActions, itemScope: LazyStaggeredGridItemScope)
//   private fun WallBodyFiltersItem(filter: WallFilter, onFilter: (WallFilter) -> Unit, tags: List<String>, tag: String, onTag: (String) -> Unit, itemScope: LazyStaggeredGridItemScope)
//   private fun WallBodyEmptyItem(cards: List<Wall_card>, compact: Boolean, itemScope: LazyStaggeredGridItemScope)
//   private fun WallBodyItemKey(shown: List<Wall_card>, endless: Boolean, i: Int): Any
//   by name only: WallBody, WallBodyQuoteItem

/**
 * One grid tile: marks its key as seen, staggers the first tiles' entrance,
 * flags notes created after the wall was opened, and wires pin and open.
 */
@Composable
private fun WallBodyTileItem(endless: Boolean, shown: List<Wall_card>, seen: MutableSet<String>, openedAt: Long, actions: WallActions, onOpen: (Wall_card, Offset) -> Unit, itemScope: LazyStaggeredGridItemScope, i: Int) {
                // In endless mode the slot index can run past the end of shown, so the card comes
                // from Wall.endless instead of shown[i]. Otherwise i must stay below shown.size.
                val card =  if (endless) Wall.endless(shown, i) else shown[i]
                val key =  tileKey(shown, i, endless)
                WallTile(
                    card,
                    modifier = itemScope.animateItem(),
                    seen = key in seen,
                    onSeen = remember(seen, key) { { seen.add(key); Unit } },
                    delayMs =  if (seen.size < 12 && i < 12) i * 45 else 0,
                    isNew =  card.created_at > openedAt && i < shown.size,
                    onPin = remember(actions, card) { { actions.pin(card) } },
                    onOpenAt = remember(onOpen, card) { { given0: Offset -> WallBodyOpenFromTap(onOpen, card, given0) } },
                )
            }

/**
 * Builds the grid: header, quote of the day, the entry form when not
 * compact, the filters, the empty state when nothing is shown, then the tiles.
 */
private fun LazyStaggeredGridScope.WallBodyGrid(compact: Boolean, ready: Boolean, shown: List<Wall_card>, count: Int, query: String, onQuery: (String) -> Unit, searchingState: MutableState<Boolean>, quote: Wall_card?, quoteCount: Int, onAnotherQuote: () -> Unit, onOpen: (Wall_card, Offset) -> Unit, actions: WallActions, filter: WallFilter, onFilter: (WallFilter) -> Unit, tags: List<String>, tag: String, onTag: (String) -> Unit, cards: List<Wall_card>, endless: Boolean, seen: MutableSet<String>, openedAt: Long) {
        // Keys must be unique across the whole grid, so no tile key from WallBodyItemKey may equal
        // one of these fixed strings.
        item(span = StaggeredGridItemSpan.FullLine, key = "entete") {
            WallBodyHeaderItem(compact, query, onQuery, searchingState, itemScope = this)
        }
        item(span = StaggeredGridItemSpan.FullLine, key = "citation-du-jour") {
            WallBodyQuoteItem(quote, compact, quoteCount, onAnotherQuote, onOpen, itemScope = this)
        }
        // The entry form is left out entirely in compact layout, so its key exists only when not
        // compact.
        if (!compact) item(span = StaggeredGridItemSpan.FullLine, key = "saisie") {
            WallBodyEntryItem(actions, itemScope = this)
        }
        item(span = StaggeredGridItemSpan.FullLine, key = "filtres") {
            WallBodyFiltersItem(filter, onFilter, tags, tag, onTag, itemScope = this)
        }
        // The empty state appears only once ready is true, so an empty list before then shows
        // nothing here.
        if (ready && shown.isEmpty()) item(span = StaggeredGridItemSpan.FullLine, key = "vide") {
            WallBodyEmptyItem(cards, compact, itemScope = this)
        }
        // One tile per slot, each keyed through the shown list.
        items(count = count, key = { WallBodyItemKey(shown, endless, it) }) { i ->
            WallBodyTileItem(endless, shown, seen, openedAt, actions, onOpen, itemScope = this, i)
        }
}

/**
 * Stores the centre of the floating button in root coordinates.
 */
private fun WallBodyFabPosition(fab: MutableState<Offset>, coordinates: LayoutCoordinates) {
                        // positionInRoot gives the top-left corner, so half the size is added. For
                        // example, a 56×56 button at (100, 200) stores (128, 228).
                        fab.value = coordinates.positionInRoot() + Offset(
                            coordinates.size.width / 2f,
                            coordinates.size.height / 2f,
                        )
                    }

@Composable
private fun AnimatedVisibilityScope.WallBodyScrollUpButton(scope: CoroutineScope, grid: LazyStaggeredGridState) {
            // animateScrollToItem suspends, so it is launched in the given scope. Item 0 is the
            // header, the first entry of the grid.
            WallRoundButton(
                "arrow-up", false, "Remonter",
                onClick = remember(scope, grid) { { scope.launch { grid.animateScrollToItem(0) } } },
            )
        }

private fun WallBodyFabOffset(fab: MutableState<Offset>): Offset {
    return fab.value
}

private fun SetWallBodyFabOffset(fab: MutableState<Offset>, offset: Offset) {
    fab.value = offset
}

private fun WallBodyLimit(limit: MutableIntState): Int {
    return limit.intValue
}

private fun SetWallBodyLimit(limit: MutableIntState, value: Int) {
    limit.intValue = value
}

private fun WallBodyScrolled(scrolled: State<Boolean>): Boolean {
    return scrolled.value
}

private fun WallBodySearching(searching: MutableState<Boolean>): Boolean {
    return searching.value
}

private fun SetWallBodySearching(searching: MutableState<Boolean>, value: Boolean) {
    searching.value = value
}

@Composable
private fun WallBodyRecomposed(modifier: Modifier, compact: Boolean, ready: Boolean, cards: List<Wall_card>, filter: WallFilter, onFilter: (WallFilter) -> Unit, tag: String, onTag: (String) -> Unit, query: String, onQuery: (String) -> Unit, quoteShift: Int, onAnotherQuote: () -> Unit, openedAt: Long, actions: WallActions, onOpen: (Wall_card, Offset) -> Unit) {
    WallBody(
        modifier,
        compact,
        ready,
        cards,
        filter,
        onFilter,
        tag,
        onTag,
        query,
        onQuery,
        quoteShift,
        onAnotherQuote,
        openedAt,
        actions,
        onOpen,
    )
}

@Composable
private fun WallHeaderSearchIcon(searching: Boolean) {
                // While searching, the same icon shows "x" instead of "search".
                TeddIcon(
                    name =  if (searching) "x" else "search",
                    size = 18.dp,
                    color = TeddTokens.inkMuted,
                )
            }

@Composable
private fun WallHeaderRecomposed(compact: Boolean, query: String, onQuery: (String) -> Unit, searching: Boolean, onToggleSearch: () -> Unit) {
    WallHeader(compact, query, onQuery, searching, onToggleSearch)
}

@Composable
private fun WallFiltersRecomposed(filter: WallFilter, onFilter: (WallFilter) -> Unit, tags: List<String>, tag: String, onTag: (String) -> Unit) {
    WallFilters(filter, onFilter, tags, tag, onTag)
}

@Composable
private fun WallEmptyRecomposed(empty: Boolean, compact: Boolean) {
    WallEmpty(empty, compact)
}

@Composable
private fun WallRoundButtonRecomposed(icon: String, primary: Boolean, label: String, modifier: Modifier, onClick: () -> Unit) {
    WallRoundButton(icon, primary, label, modifier, onClick)
}
