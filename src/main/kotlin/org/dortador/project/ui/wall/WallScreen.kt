/*
 * Builds the wall screen as a lazy staggered grid of cards. WallScreen collects the repository's
 * card flow and holds the filter, tag, query, quote-shift, sheet-target and screen-origin state.
 * It hands them through WallContent to WallBody, which derives the visible cards, the tag list and
 * the quote of the day, then fills the grid through gridItems. Taps on a tile or on the add button
 * report a root-relative point; openSheet shifts that point into the screen's coordinates and sets
 * the sheet target, which WallWindowContent draws over the compact or wide layout. Card edits
 * launch repository calls on the screen's coroutine scope, and the grid grows a page limit as the
 * user scrolls near its end.
 */
package org.dortador.project.ui.wall

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import com.valriza.db.Wall_card
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.db.TODAY_ISO
import org.dortador.project.db.TeddRepositories
import org.dortador.project.db.nowMillis
import org.dortador.project.db.repo.Wall
import org.dortador.project.db.repo.WallFilter
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSnackbarHost
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.settings.SettingsDrawerHost
import org.dortador.project.ui.settings.SettingsDrawerState
import org.dortador.project.ui.settings.rememberSettingsDrawer
import org.dortador.project.ui.teddClickable
import org.dortador.project.ui.teddOverlayShadow

/**
 * Count of leading tiles whose entrance is staggered. Tile index i waits i * 45 ms, so index 11
 * waits 495 ms. Once the seen set holds 12 keys, no tile is delayed.
 */
private const val FIRST_WAVE = 12

/**
 * Screen entry point. A null onNavigate falls back to onSectionSelected, which ignores the
 * section. Every state holder is remembered here, so filter, tag, query and sheet survive changes
 * in window class below.
 */
@Composable
public fun WallScreen(
    repos: TeddRepositories,
    onNavigate: ((Section) -> Unit)? = {},
    modifier: Modifier = Modifier,
) {
    // Scope bound to this composition. The repository writes started by the action lambdas run on
    // it and are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val snackbar = remember { TeddSnackbarState() }
    val drawer = rememberSettingsDrawer()
    // Remembered so that collectAsState keeps one subscription rather than getting a new flow on
    // each recomposition.
    val flow = remember { repos.wall.observeAll() }
    // The null initial value marks "not loaded yet" as distinct from an empty wall. WallContent
    // turns it into the ready flag, which keeps the empty message hidden until the first emission.
    val loaded = flow.collectAsState(initial = null)
    val cards = loaded.value ?: emptyList()
    val filterState = remember { mutableStateOf(WallFilter.All) }
    val tagState = remember { mutableStateOf<String?>(null) }
    val queryState = remember { mutableStateOf("") }
    // Counts taps on "another quote". Wall.quoteOfDay receives it as an offset, so each tap picks
    // a different quote for the same day.
    val shiftState = remember { mutableIntStateOf(0) }
    // Null means no sheet is open. A non-null target makes WallWindowContent draw the card sheet,
    // and dismissing the sheet sets it back to null.
    val sheetState = remember { mutableStateOf<WallSheetTarget?>(null) }
    val screenOriginState = remember { mutableStateOf(Offset.Zero) }
    // Taken once when the screen first composes. Tiles whose created_at is later than this are
    // flagged as fresh.
    val openedAt = remember { nowMillis() }
    // Remembered without keys. This is safe because the lambda reads the state holders only when
    // it is called, so it always sees the current origin and filter.
    val open = remember<(Wall_card?, Offset) -> Unit> {
        { card, from -> openSheet(screenOriginState, filterState, sheetState, card, from) }
    }
    // Keyed on repos only. Every lambda launches on the remembered scope, and delete and toTask
    // also use the remembered snackbar.
    val actions = remember(repos) {
        WallActions(
            create = { draft -> saveDraft(scope, repos, draft) },
            update = { id, draft -> updateDraft(scope, repos, id, draft) },
            pin = { card -> onCardAction(scope, repos, card) },
            delete = { id -> removeFromWall(scope, snackbar, repos, id) },
            toTask = { title -> addToTodayTasks(scope, snackbar, repos, title) },
        )
    }
    // WallWindowContent calls this with the layout modifier and the compact flag: true with a
    // bottom bar, false beside the navigation rail.
    val body: @Composable (Modifier, Boolean) -> Unit = { rail, tab ->
        WallContent(
            cards = cards, openedAt = openedAt, actions = actions, open = open,
            loaded = loaded, filterState = filterState, tagState = tagState,
            queryState = queryState, shiftState = shiftState, bodyModifier = rail, compact = tab,
        )
    }

    // Recorded on every placement, so openSheet reads the current screen origin.
    Box(modifier = modifier.fillMaxSize().onGloballyPositioned { updateScreenOrigin(screenOriginState, it) }) {
        // Resolve the window class here and hand it to the window content.
        WithWindowClass(Modifier.fillMaxSize()) { wc ->
            WallWindowContent(drawer, onNavigate ?: ::onSectionSelected, body, sheetState, actions, wc)
        }
        // Declared after the window content so it draws on top, 96 dp above the bottom edge.
        TeddSnackbarHost(state = snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp))
    }
}

/**
 * Derives what the grid shows from the raw cards and the current filter, tag, query and quote
 * shift. It owns the grid's scroll state, the page limit, the set of tiles already animated and
 * the search toggle.
 */
@Composable
private fun WallBody(
    modifier: Modifier,
    compact: Boolean,
    ready: Boolean,
    cards: List<Wall_card>,
    filter: WallFilter,
    onFilter: (WallFilter) -> Unit,
    tag: String?,
    onTag: (String) -> Unit,
    query: String,
    onQuery: (String) -> Unit,
    quoteShift: Int,
    onAnotherQuote: () -> Unit,
    openedAt: Long,
    actions: WallActions,
    onOpen: (Wall_card?, origin: Offset) -> Unit,
) {
    // Shared by the paging effect, the scroll-to-top visibility check and the button that scrolls
    // back to index 0.
    val gridState = rememberLazyStaggeredGridState()
    // Re-derive only when the input (list / filter / tag / query) changes, not on every
    // recomposition.
    val visible = remember(cards, filter, tag, query) { Wall.visible(cards, filter, tag, query) }
    // Built from every card, not just the visible ones, so picking a tag or filter does not remove
    // the other tag pills.
    val allTags = remember(cards) { Wall.allTags(cards) }
    // TODAY_ISO is read only when cards or quoteShift change, so the quote stays fixed between
    // those changes.
    val quote = remember(cards, quoteShift) {
        Wall.quoteOfDay(cards, TODAY_ISO, quoteShift)
    }
    // Passed to the quote item, which offers another quote only when this is greater than 1.
    val allQuotes = remember(cards) { cards.count { it.kind == "quote" } }

    // Infinite feed: when browsing (no search query) with enough cards, the grid keeps
    // growing as it's scrolled. Otherwise the count is capped at the number of visible cards.
    val paginated = visible.size >= 8 && query.isBlank()
    // Page size starts at 30 and resets when the filter, tag or query changes.
    var limit by remember(filter, tag, query) { mutableIntStateOf(30) }
    // Example without paging: 5 visible cards and a limit of 30 give 5 slots. Example with paging:
    // 20 visible cards and a limit of 60 give 60 slots, and the extra slots repeat cards through
    // Wall.endless.
    val rendered = if (paginated) limit else minOf(limit, visible.size)
    // Used by the scroll-to-top button to scroll back to the top.
    val scope = rememberCoroutineScope()

    // Grow `limit` as the user nears the end of the rendered items.
    LaunchedEffect(gridState, filter, tag, query) {
        // Restarts whenever filter, tag or query change, in step with the limit reset.
        // snapshotFlow emits only when the last visible index changes.
        snapshotFlow {
            // Evaluates to 0 when nothing is laid out yet.
            gridState.layoutInfo.visibleItemsInfo
                .lastOrNull()?.index ?: 0
        }.collect { last ->
            if (last >= gridState.layoutInfo.totalItemsCount - 6) {
                // With the wide layout there are four full-width items, so 30 tiles make 34 items.
                // Reaching index 28 raises the limit to 60. Without paging the limit still rises,
                // but rendered stays capped at the number of visible cards.
                limit += 30 // PAGE
            }
        }
    }

    // Shared with the grid content; kept across recompositions.
    val exited = remember { LinkedHashSet<String>() }
    // Show the scroll-to-top button once the first visible item is past index 3.
    val showScrollTop by remember { derivedStateOf { gridState.firstVisibleItemIndex > 3 } }
    // Whether the search field is open.
    val searching = remember { mutableStateOf(false) }
    // Outer padding: tighter on compact screens.
    val pad = if (compact) TeddSpace.S4 else TeddSpace.S8

    // The grid fills the box, and the button column is layered over its bottom-end corner.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Compact screens get one column. Wider screens fit as many columns of at least 250 dp as
        // the width allows, for example about three across a 760 dp content width.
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
            // Adds the full-width header items first, then one tile per rendered slot.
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
        // Declared after the grid, so these buttons draw above the tiles.
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = pad, bottom = TeddSpace.S5),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.S3),
            horizontalAlignment = Alignment.End,
        ) {
            // Shown once showScrollTop turns true, fading and scaling in and out.
            AnimatedVisibility(
                showScrollTop,
                enter = fadeIn() + scaleIn(),
                exit = fadeOut() + scaleOut(),
            ) {
                // The scroll is animated on the body's scope, because the click handler itself is
                // not a coroutine.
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
                // Centre of the add button in root coordinates, updated on every placement.
                // onOpen(null, ...) passes it on so a new card's sheet opens from the button.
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

// Repeated tiles in endless mode get the cycle number appended so their keys stay unique.
private fun tileKey(shown: List<Wall_card>, i: Int, endless: Boolean): String {
    // Paging needs at least 8 visible cards, so shown is never empty when endless is true, and the
    // division below is safe. Without paging, i stays below shown.size.
    val card = if (endless) Wall.endless(shown, i) else shown[i]
    // Example with 8 shown cards: slot 3 keeps its plain id, while slot 17 gets id + "#2" because
    // 17 / 8 = 2.
    return if (i < shown.size) card.id else card.id + "#" + (i / shown.size)
}

/**
 * Title row with search. Compact screens hide the field behind a toggle, and wider screens keep a
 * 280 dp field in the row.
 */
@Composable
private fun WallHeader(
    compact: Boolean,
    query: String,
    onQuery: (String) -> Unit,
    searching: Boolean,
    onToggleSearch: () -> Unit,
) {
    // The search field opened by the toggle appears as a second row under the title.
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Mur",
                modifier = Modifier.weight(1f),
                color = TeddTokens.ink,
                style = TeddType.title1,
            )
            // The icon reflects the toggle: Close while searching, Search otherwise.
            if (compact) {
                // On compact layouts the search field is hidden behind a toggle button.
                TeddIconButton(
                    onClick = onToggleSearch,
                    selected = searching,
                ) {
                    Icon(
                        if (searching) Icons.Default.Close else Icons.Default.Search,
                        contentDescription = null,
                    )
                }
            } else {
                WallSearchField(query, onQuery, Modifier.width(280.dp))
            }
        }
        // Shown full width only while the compact toggle is on.
        if (compact && searching) {
            WallSearchField(query, onQuery, Modifier.fillMaxWidth(), true)
        }
    }
}

// Horizontally scrollable row of filter pills followed by one pill per tag.
@Composable
private fun WallFilters(
    filter: WallFilter,
    onFilter: (WallFilter) -> Unit,
    tags: List<String>,
    tag: String?,
    onTag: (String) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One pill per WallFilter entry, selected when it equals the current filter. Only Pinned
        // gets the "pin" icon.
        for (f in WallFilter.entries) {
            WallPill(f.label, f == filter, if (f == WallFilter.Pinned) "pin" else null) { onFilter(f) }
        }
        // The spacer that separates filter pills from tag pills is added only when there are tags.
        if (tags.isNotEmpty()) Box(Modifier.width(TeddSpace.S3))
        // Tapping a tag goes to onTag, and toggleTag clears it when that tag is already selected.
        for (t in tags) WallPill("#$t", t == tag, null, true) { onTag(t) }
    }
}

/**
 * empty is true when the wall has no cards at all. False means cards exist but none match the
 * filter, tag or query.
 */
@Composable
private fun WallEmpty(empty: Boolean, compact: Boolean) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = TeddSpace.S12),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S2),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TeddIcon("quote", size = 28.dp, color = TeddTokens.inkSubtle)
        Text(
            if (empty) "Ton mur est vide" else "Aucune carte ne correspond",
            style = TeddType.title2,
            color = TeddTokens.ink,
        )
        Text(
            when {
                !empty -> "Change de filtre ou efface la recherche."
                compact -> "Touche + pour poser ta première citation ou ta première idée."
                else -> "Écris une idée ci-dessus puis Entrée. Pour une citation : le texte — son auteur."
            },
            style = TeddType.body,
            color = TeddTokens.inkMuted,
        )
    }
}

/**
 * Primary buttons are 56 dp with the action colours and a 22 dp icon. The others are 44 dp with
 * overlay colours and an 18 dp icon.
 */
@Composable
private fun WallRoundButton(
    icon: String,
    primary: Boolean,
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val size = if (primary) 56.dp else 44.dp
    Box(
        modifier
            .size(size)
            .teddOverlayShadow(shape = CircleShape)
            .teddClickable(
                onClick = onClick,
                shape = CircleShape,
                fill = if (primary) TeddTokens.action else TeddTokens.surfaceOverlay,
                hover = if (primary) TeddTokens.actionHover else TeddTokens.surfaceSunken,
            ),
        contentAlignment = Alignment.Center,
    ) {
        TeddIcon(
            name = icon,
            size = if (primary) 22.dp else 18.dp,
            tint = if (primary) TeddTokens.onAction else TeddTokens.ink,
        )
    }
}

/**
 * Navigation handler used when WallScreen gets a null onNavigate.
 */
private fun onSectionSelected(section: Section) {
    // La navigation latérale n'agit pas sur le mur.
}

/**
 * A null card opens a blank sheet for a new card. Its default kind is "quote" only while the
 * Quotes filter is active, and "idea" otherwise.
 */
private fun openSheet(
    screenOriginState: MutableState<Offset>,
    selectedFilterState: MutableState<WallFilter>,
    sheetTargetState: MutableState<WallSheetTarget?>,
    card: Wall_card?,
    from: Offset,
) {
    // Shifts the root-relative tap position into the wall's own coordinates. For example, a tap at
    // (300, 500) with the wall origin at (0, 80) gives a from of (300, 420).
    writeSheet(
        sheetTargetState,
        WallSheetTarget(
            card = card,
            from = from - readScreenOrigin(screenOriginState),
            defaultKind = if (readFilter(selectedFilterState) == WallFilter.Quotes) "quote" else "idea",
        )
    )
}

/**
 * Returns at once, and the insert runs on the screen's scope.
 */
private fun saveDraft(
    scope: CoroutineScope,
    repos: TeddRepositories,
    draft: WallDraft,
) {
    scope.launch { createWallCard(repos, draft) }
}

/**
 * Like saveDraft, but targets the card with the given id.
 */
private fun updateDraft(
    scope: CoroutineScope,
    repos: TeddRepositories,
    id: String,
    draft: WallDraft,
) {
    scope.launch { updateWallCard(repos, id, draft) }
}

private fun onCardAction(
    scope: CoroutineScope,
    repos: TeddRepositories,
    card: Wall_card,
) {
    // A tile's pin button flips the card's pinned flag.
    scope.launch { toggleWallCardPinned(repos, card) }
}

/**
 * The card id is passed to softDeleteWallCard on the screen's scope.
 */
private fun removeFromWall(
    scope: CoroutineScope,
    snackbarState: TeddSnackbarState,
    repos: TeddRepositories,
    cardId: String,
) {
    // Seul l'identifiant est connu ici : message generique.
    scope.launch { softDeleteWallCard(repos, cardId) }
    // Shown right away, without waiting for the launched delete to finish.
    snackbarState.show("Carte retirée du mur")
}

private fun addToTodayTasks(
    scope: CoroutineScope,
    snackbarState: TeddSnackbarState,
    repos: TeddRepositories,
    cardTitle: String,
) {
    // Only the title is known here: it becomes a quick pomodoro task for today.
    scope.launch { addQuickPomodoro(repos, cardTitle) }
    // Like the delete message, shown before the launched task insert completes.
    snackbarState.show("Ajoutée aux tâches du jour")
}

private fun setFilter(
    state: MutableState<WallFilter>,
    filter: WallFilter,
) {
    writeFilter(state, filter)
}

/**
 * Selecting the tag that is already active clears it. Example: with "work" selected, tapping
 * "work" sets null, and tapping "home" selects "home".
 */
private fun toggleTag(
    state: MutableState<String?>,
    tagId: String,
) {
    writeTag(state, if (readTag(state) == tagId) null else tagId)
}

private fun setQuery(
    state: MutableState<String>,
    query: String,
) {
    putQuery(state, query)
}

/**
 * Called on every placement of the root box. openSheet subtracts this origin from tap positions.
 */
private fun updateScreenOrigin(
    state: MutableState<Offset>,
    coords: LayoutCoordinates,
) {
    writeScreenOrigin(state, coords.positionInRoot())
}

/**
 * Thin accessors so the helpers above reach each state holder through one read and one write
 * function.
 */
private fun putQuery(queryState: MutableState<String>, s: String) { queryState.value = s }
private fun readShift(shiftState: MutableIntState): Int = shiftState.intValue
private fun writeShift(shiftState: MutableIntState, value: Int) { shiftState.intValue = value }
private fun readSheet(sheetState: MutableState<WallSheetTarget?>): WallSheetTarget? = sheetState.value
private fun writeSheet(sheetState: MutableState<WallSheetTarget?>, target: WallSheetTarget?) { sheetState.value = target }
private fun readScreenOrigin(originState: MutableState<Offset>): Offset = originState.value
private fun writeScreenOrigin(originState: MutableState<Offset>, origin: Offset) { originState.value = origin }

/** Grid body: header, opening quote, composer, filters, card spread. */
@Composable private fun WallContent(
    cards: List<Wall_card>,
    openedAt: Long,
    actions: WallActions,
    open: (Wall_card?, Offset) -> Unit,
    loaded: State<List<Wall_card>?>,
    filterState: MutableState<WallFilter>,
    tagState: MutableState<String?>,
    queryState: MutableState<String>,
    shiftState: MutableIntState,
    bodyModifier: Modifier,
    compact: Boolean,
) {
    // False until the flow's first emission. gridItems uses it to hold back the empty-state item.
    val hasLoaded = loaded.value != null
    val filter = filterState.value
    // These three callbacks are remembered without keys. They capture the state holders, not their
    // values, so they stay valid for the life of the composition.
    val onFilter: (WallFilter) -> Unit = remember { { f: WallFilter -> setFilter(filterState, f) } }
    val tag = tagState.value
    val onTag: (String) -> Unit = remember { { t: String -> toggleTag(tagState, t) } }
    val query = queryState.value
    val onQuery: (String) -> Unit = remember { { q: String -> setQuery(queryState, q) } }
    // Reading the shift here subscribes WallContent, so a tap recomposes it and feeds the new
    // offset to the quote lookup.
    val shift = readShift(shiftState)
    // Each tap moves the quote of the day on by one.
    val onAnotherQuote: () -> Unit = remember { { writeShift(shiftState, readShift(shiftState) + 1) } }
    WallBody(bodyModifier, compact, hasLoaded, cards, filter, onFilter, tag, onTag, query, onQuery, shift, onAnotherQuote, openedAt, actions, open)
}

/** Search header item; closing the search clears the query. */
@Composable private fun LazyStaggeredGridItemScope.searchHeaderItem(compact: Boolean, query: String, onQuery: (String) -> Unit, searchingState: MutableState<Boolean>) {
    // Reading the value here recomposes the header when the toggle flips.
    val searching = searchingState.value
    val onToggleSearch: () -> Unit = remember(onQuery) {
        {
            // The flag is flipped before it is read again, so false below means the search was
            // just closed.
            searchingState.value = !searchingState.value
            if (!searchingState.value) onQuery("")
        }
    }
    WallHeader(compact, query, onQuery, searching, onToggleSearch)
}

/**
 * A null quote makes taps do nothing. The "another quote" option depends on there being at least
 * two quotes.
 */
@Composable private fun LazyStaggeredGridItemScope.quoteItem(quote: Wall_card?, compact: Boolean, quoteCount: Int, onAnotherQuote: () -> Unit, onOpen: (Wall_card, Offset) -> Unit) {
    val onOpenQuote: (Offset) -> Unit = remember(quote, onOpen) {
        { from: Offset -> quote?.let { onOpen(it, from) } }
    }
    QuoteOfDay(quote, compact, quoteCount > 1, onAnotherQuote, onOpenQuote)
}

/**
 * The composer's submit goes to actions.create, which launches saveDraft.
 */
@Composable private fun LazyStaggeredGridItemScope.actionsItem(actions: WallActions) {
    WallComposer(actions.create)
}

@Composable private fun LazyStaggeredGridItemScope.filtersItem(filter: WallFilter, onFilter: (WallFilter) -> Unit, tags: List<String>, tag: String?, onTag: (String) -> Unit) {
    WallFilters(filter, onFilter, tags, tag, onTag)
}

/**
 * Checks the full card list, not the shown list, so WallEmpty can tell an empty wall from a filter
 * that matches nothing.
 */
@Composable private fun LazyStaggeredGridItemScope.emptyItem(cards: List<Wall_card>, compact: Boolean) {
    WallEmpty(cards.isEmpty(), compact)
}

/**
 * Reorders the arguments to match tileKey.
 */
private fun itemKey(shown: List<Wall_card>, endless: Boolean, i: Int): Any = tileKey(shown, i, endless)

/** Opens a card from the point it was tapped. */
private fun openCard(onOpen: (Wall_card, Offset) -> Unit, card: Wall_card, from: Offset) {
    // Forwards the tap point unchanged. openSheet shifts it later, when the sheet target is built.
    onOpen(card, from)
}

// Compact windows get a bottom navigation bar; wider windows get a navigation rail
// inside the settings drawer host. The card sheet is shown on top when a target is set.
@Suppress("ComposeModifierMissing")
@Composable
private fun WallWindowContent(
    drawer: SettingsDrawerState,
    onNavigate: (Section) -> Unit,
    body: @Composable (Modifier, Boolean) -> Unit,
    sheetState: MutableState<WallSheetTarget?>,
    actions: WallActions,
    wc: WindowClass,
) {
    // Compact windows stack the body above a bottom bar. Other windows place a navigation rail
    // beside the body inside the settings drawer host.
    if (wc == WindowClass.Compact) {
        Column(
            Modifier
                .fillMaxSize()
                .background(TeddTokens.bg)
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The weight makes the body take all the height left after the bottom bar.
            body(Modifier.weight(1f).fillMaxWidth(), true)
            TeddBottomNav(Section.Wall, onNavigate, modifier = Modifier.navigationBarsPadding())
        }
    } else {
        SettingsDrawerHost(state = drawer, onNavigate = onNavigate) {
            Row(
                Modifier
                    .fillMaxSize()
                    .background(TeddTokens.bg),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Rebuilt only when the drawer state changes.
                val onSettings = remember(drawer) { wallSettingsDrawerOpen(drawer) }
                TeddNavRail(Section.Wall, onNavigate, onSettings)
                body(Modifier.weight(1f).fillMaxSize(), false)
            }
        }
    }

    // Checked after both layouts and drawn last, so the sheet covers whichever layout is shown.
    val target = readSheet(sheetState)
    if (target != null) {
        val compact = wc == WindowClass.Compact
        // Remembered without keys. It only clears the target held in sheetState, and clearing it
        // removes the sheet.
        val onDismiss = remember { { writeSheet(sheetState, null); Unit } }
        WallCardSheet(target = target, compact = compact, actions = actions, onClosed = onDismiss)
    }
}

private fun readLoaded(loadedState: State<List<Wall_card>>): List<Wall_card> = loadedState.value

/**
 * Used by openSheet to pick the default kind for a new card.
 */
private fun readFilter(filterState: MutableState<WallFilter>): WallFilter = filterState.value

private fun writeFilter(filterState: MutableState<WallFilter>, filter: WallFilter) { filterState.value = filter }

/**
 * Used by toggleTag to compare the active tag with the tapped one.
 */
private fun readTag(tagState: MutableState<String?>): String? = tagState.value

private fun writeTag(tagState: MutableState<String?>, value: String?) { tagState.value = value }

private fun readQuery(queryState: MutableState<String>): String = queryState.value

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
//   private fun openCard(onOpen: (Wall_card, Offset) -> Unit, card: Wall_card, from: Offset)
//   private fun LazyStaggeredGridItemScope.searchHeaderItem(compact: Boolean, query: String, onQuery: (String) -> Unit, searchingState: MutableState<Boolean>)
//   private fun LazyStaggeredGridItemScope.actionsItem(actions: WallActions)
//   private fun LazyStaggeredGridItemScope.filtersItem(filter: WallFilter, onFilter: (WallFilter) -> Unit, tags: List<String>, tag: String?, onTag: (String) -> Unit)
//   private fun LazyStaggeredGridItemScope.emptyItem(cards: List<Wall_card>, compact: Boolean)
//   private fun itemKey(shown: List<Wall_card>, endless: Boolean, i: Int): Any
//   by name only: WallBody, quoteItem

/**
 * One grid tile: marks its key as seen, staggers the first tiles' entrance,
 * flags notes created after the wall was opened, and wires pin and open.
 */
@Composable
private fun WallBodyTileItem(endless: Boolean, shown: List<Wall_card>, seen: MutableSet<String>, openedAt: Long, actions: WallActions, onOpen: (Wall_card, Offset) -> Unit, itemScope: LazyStaggeredGridItemScope, i: Int) {
                // In endless mode, slots past the end of the list wrap back through Wall.endless.
                val card =  if (endless) Wall.endless(shown, i) else shown[i]
                // The same key used by the grid's items(key = ...), so the seen check matches the
                // tile's identity.
                val key =  tileKey(shown, i, endless)
                // Example for the delay: with 3 keys seen, slot 5 waits 225 ms and slot 12 waits
                // 0. fresh requires i < shown.size, so repeated copies in endless mode are never
                // flagged as new.
                WallTile(
                    card,
                    modifier = with(itemScope) { Modifier.animateItem() },
                    entered = key in seen,
                    onEntered = remember(seen, key) { { seen.add(key); Unit } },
                    delayMs =  if (seen.size < FIRST_WAVE && i < FIRST_WAVE) i * 45 else 0,
                    fresh =  card.created_at > openedAt && i < shown.size,
                    onPin = remember(actions, card) { { actions.pin(card) } },
                    onOpen = remember(onOpen, card) { { from: Offset -> openCard(onOpen, card, from) } },
                )
            }

/**
 * Builds the grid: header, quote of the day, the entry form when not
 * compact, the filters, the empty state when nothing is shown, then the tiles.
 */
private fun LazyStaggeredGridScope.gridItems(compact: Boolean, ready: Boolean, shown: List<Wall_card>, count: Int, query: String, onQuery: (String) -> Unit, searchingState: MutableState<Boolean>, quote: Wall_card?, quoteCount: Int, onAnotherQuote: () -> Unit, onOpen: (Wall_card, Offset) -> Unit, actions: WallActions, filter: WallFilter, onFilter: (WallFilter) -> Unit, tags: List<String>, tag: String?, onTag: (String) -> Unit, cards: List<Wall_card>, endless: Boolean, seen: MutableSet<String>, openedAt: Long) {
        // Fixed string keys keep the header items' identity stable as the tile list changes.
        item(span = StaggeredGridItemSpan.FullLine, key = "entete") {
            searchHeaderItem(compact, query, onQuery, searchingState)
        }
        item(span = StaggeredGridItemSpan.FullLine, key = "citation-du-jour") {
            quoteItem(quote, compact, quoteCount, onAnotherQuote, onOpen)
        }
        // Compact screens leave out the composer and rely on the floating plus button instead.
        if (!compact) item(span = StaggeredGridItemSpan.FullLine, key = "saisie") {
            actionsItem(actions)
        }
        item(span = StaggeredGridItemSpan.FullLine, key = "filtres") {
            filtersItem(filter, onFilter, tags, tag, onTag)
        }
        // Added only after the first load, so the message does not flash while cards are still
        // arriving.
        if (ready && shown.isEmpty()) item(span = StaggeredGridItemSpan.FullLine, key = "vide") {
            emptyItem(cards, compact)
        }
        // One tile per slot, each keyed through the shown list.
        items(count = count, key = { itemKey(shown, endless, it) }) { i ->
            WallBodyTileItem(endless, shown, seen, openedAt, actions, onOpen, itemScope = this, i)
        }
}

/**
 * Stores the centre of the floating button in root coordinates.
 */
private fun WallBodyFabPosition(fab: MutableState<Offset>, coordinates: LayoutCoordinates) {
                        // The top-left corner plus half the size gives the centre. Example: a
                        // 56×56 px button at (300, 600) yields (328, 628).
                        fab.value = coordinates.positionInRoot() + Offset(
                            coordinates.size.width / 2f,
                            coordinates.size.height / 2f,
                        )
                    }

@Composable
private fun AnimatedVisibilityScope.WallBodyScrollUpButton(scope: CoroutineScope, grid: LazyStaggeredGridState) {
            // Same behaviour as the inline scroll-to-top button: it scrolls the given grid back to
            // index 0 on the given scope.
            WallRoundButton(
                "arrow-up", false, "Remonter",
                onClick = remember(scope, grid) { { scope.launch { grid.animateScrollToItem(0) } } },
            )
        }

/**
 * Accessors for the body's local state holders, mirroring the screen-level read and write helpers.
 */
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
private fun WallBodyRecomposed(modifier: Modifier, compact: Boolean, ready: Boolean, cards: List<Wall_card>, filter: WallFilter, onFilter: (WallFilter) -> Unit, tag: String?, onTag: (String) -> Unit, query: String, onQuery: (String) -> Unit, quoteShift: Int, onAnotherQuote: () -> Unit, openedAt: Long, actions: WallActions, onOpen: (Wall_card?, Offset) -> Unit) {
    // Forwards every argument to WallBody in the same order and adds nothing of its own.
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
                // Shows "x" while the search is open and "search" otherwise, in the muted ink
                // colour.
                TeddIcon(
                    name =  if (searching) "x" else "search",
                    size = 18.dp,
                    color = TeddTokens.inkMuted,
                )
            }

@Composable
private fun WallHeaderRecomposed(compact: Boolean, query: String, onQuery: (String) -> Unit, searching: Boolean, onToggleSearch: () -> Unit) {
    // Passes its arguments straight to WallHeader.
    WallHeader(compact, query, onQuery, searching, onToggleSearch)
}

@Composable
private fun WallFiltersRecomposed(filter: WallFilter, onFilter: (WallFilter) -> Unit, tags: List<String>, tag: String?, onTag: (String) -> Unit) {
    // Passes its arguments straight to WallFilters.
    WallFilters(filter, onFilter, tags, tag, onTag)
}

@Composable
private fun WallEmptyRecomposed(empty: Boolean, compact: Boolean) {
    // Passes its arguments straight to WallEmpty.
    WallEmpty(empty, compact)
}

@Composable
private fun WallRoundButtonRecomposed(icon: String, primary: Boolean, label: String, modifier: Modifier, onClick: () -> Unit) {
    // Passes its arguments straight to WallRoundButton.
    WallRoundButton(icon, primary, label, modifier, onClick)
}
