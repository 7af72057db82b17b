package org.dortador.project.ui.watch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.dortador.project.db.TeddRepositories
import org.dortador.project.server.ServerSession
import org.dortador.project.ui.focus.FocusModel
import org.dortador.project.ui.focus.rememberFocusModel
import org.dortador.project.ui.focus.FocusTimerController

@Composable
fun WatchApp(
    repos: TeddRepositories,
    session: ServerSession,
    modifier: Modifier = Modifier,
    initialPage: Int = 0,
) {
    val model = rememberFocusModel(repos)
    val pager = rememberPagerState(initialPage = initialPage) { PAGES }
    // Rotary input drives the pager; focus timer runs are collected for the lifetime of the screen.
    LaunchedEffect(pager) {
        // Detents may be negative, and the target is clamped to 0..PAGES-1, so a spin past either
        // end stops on the first or last page; from page 2, +3 detents stays on 2.
        WatchBridge.rotations.collect { detents -> pager.animateScrollToPage((pager.currentPage + detents).coerceIn(0, PAGES - 1)) }
    }
    // The empty collector only keeps this flow collected while WatchApp is composed; collected
    // values are discarded.
    LaunchedEffect(Unit) { FocusTimerController.runs.collect { } }
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
    ) { WatchPages(pager, model, session) }
}

/**
 * Minutes are not wrapped at 60: 125 gives "2:05", 3725 gives "62:05".
 */
private fun clock(seconds: Int): String = "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"

@Composable
private fun FocusPage(model: FocusModel, inset: Dp, screenHeight: Dp) {
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val items = model.sortedItems
    // Bottom padding is 1.4 × inset, so a 20.dp inset gives 28.dp below the last item.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = list,
        contentPadding = PaddingValues(bottom = inset * 1.4f),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) { focusItems(items = items, model = model, inset = inset, screenHeight = screenHeight, scope = scope, list = list) }
}

/**
 * Sets the pager's page count and the upper bound of the rotary clamp.
 */
private const val PAGES = 3
