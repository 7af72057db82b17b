package org.dortador.project.ui.wall

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import com.valriza.db.Wall_card
import org.dortador.project.db.repo.WallFilter

private fun putQuery(queryState: MutableState<String>, s: String) { queryState.value = s }
private fun readShift(shiftState: MutableIntState): Int = shiftState.intValue
private fun writeShift(shiftState: MutableIntState, value: Int) { shiftState.intValue = value }
private fun readSheet(sheetState: MutableState<WallSheetTarget?>): WallSheetTarget? = sheetState.value
private fun writeSheet(sheetState: MutableState<WallSheetTarget?>, target: WallSheetTarget?) { sheetState.value = target }
private fun readScreenOrigin(originState: MutableState<Offset>): Offset = originState.value
private fun writeScreenOrigin(originState: MutableState<Offset>, origin: Offset) { originState.value = origin }

/** Grid body: header, opening quote, composer, filters, card spread. */
@Composable private fun wallBodyContent(
    cards: List<Wall_card>,
    openedAt: Long,
    actions: WallActions,
    open: (Wall_card, Offset) -> Unit,
    loaded: State<List<Wall_card>?>,
    filterState: MutableState<WallFilter>,
    tagState: MutableState<String>,
    queryState: MutableState<String>,
    shiftState: MutableIntState,
    bodyModifier: Modifier,
    compact: Boolean,
) {
    // A null list means nothing has loaded yet, which is distinct from an empty list; this flag
    // keeps "still loading" apart from "loaded with no cards".
    val hasLoaded = loaded.value != null
    val filter = filterState.value
    // These setters are remembered once, so children get the same lambda on every recomposition.
    val onFilter: (WallFilter) -> Unit = remember { { f: WallFilter -> filterState.value = f } }
    val tag = tagState.value
    val onTag: (String) -> Unit = remember { { t: String -> tagState.value = t } }
    val query = queryState.value
    val onQuery: (String) -> Unit = remember { { q: String -> queryState.value = q } }
    val shift = readShift(shiftState)
    // Each tap moves the quote of the day on by one.
    val onAnotherQuote: () -> Unit = remember { { writeShift(shiftState, readShift(shiftState) + 1) } }
    WallBody(bodyModifier, compact, hasLoaded, cards, filter, onFilter, tag, onTag, query, onQuery, shift, onAnotherQuote, openedAt, actions, open)
}

/** Search header item; closing the search clears the query. */
@Composable private fun LazyStaggeredGridItemScope.searchHeaderItem(compact: Boolean, query: String, onQuery: (String) -> Unit, searchingState: MutableState<Boolean>) {
    val searching = searchingState.value
    // This reads searchingState at tap time rather than the captured `searching`, so repeated taps
    // between recompositions still toggle correctly. Keying on onQuery keeps the clear call
    // pointed at the current handler.
    val onToggleSearch: () -> Unit = remember(onQuery) {
        {
            searchingState.value = !searchingState.value
            // This checks the value after the flip, so only closing the search clears the query.
            // Opening it leaves the query as it was.
            if (!searchingState.value) onQuery("")
        }
    }
    WallHeader(compact, query, onQuery, searching, onToggleSearch)
}

@Composable private fun LazyStaggeredGridItemScope.quoteItem(quote: Wall_card?, compact: Boolean, quoteCount: Int, onAnotherQuote: () -> Unit, onOpen: (Wall_card, Offset) -> Unit) {
    // Keyed on quote so a tap opens the quote currently shown. A tap while the quote is null does
    // nothing.
    val onOpenQuote: (Offset) -> Unit = remember(quote, onOpen) {
        { from: Offset -> quote?.let { onOpen(it, from) } }
    }
    QuoteOfDay(quote, compact, quoteCount > 1, onAnotherQuote, onOpenQuote)
}

@Composable private fun LazyStaggeredGridItemScope.actionsItem(actions: WallActions) {
    WallComposer(actions.create)
}

@Composable private fun LazyStaggeredGridItemScope.filtersItem(filter: WallFilter, onFilter: (WallFilter) -> Unit, tags: List<String>, tag: String, onTag: (String) -> Unit) {
    WallFilters(filter, onFilter, tags, tag, onTag)
}

@Composable private fun LazyStaggeredGridItemScope.emptyItem(cards: List<Wall_card>, compact: Boolean) {
    WallEmpty(cards.isEmpty(), compact)
}

private fun itemKey(shown: List<Wall_card>, endless: Boolean, i: Int): Any = tileKey(shown, i, endless)

/** Opens a card from the point it was tapped. */
private fun openCard(onOpen: (Wall_card, Offset) -> Unit, card: Wall_card, from: Offset) {
    onOpen(card, from)
}
