package org.dortador.project.ui.wall

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.valriza.db.Wall_card
import org.dortador.project.db.nowMillis
import org.dortador.project.db.TeddRepositories
import org.dortador.project.db.repo.WallFilter
import org.dortador.project.ui.TeddSnackbarHost
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.settings.rememberSettingsDrawer

@Composable
public fun WallScreen(
    repos: TeddRepositories,
    onNavigate: ((Section) -> Unit)? = {},
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val snackbar = remember { TeddSnackbarState() }
    val drawer = rememberSettingsDrawer()
    // Remembered so recomposition keeps the same flow instance; a new instance would make
    // collectAsState restart collection.
    val flow = remember { repos.wall.observeAll() }
    // The null initial value separates "not loaded yet" from an empty wall, which is why loaded is
    // passed to WallContent alongside cards.
    val loaded by flow.collectAsState(initial = null)
    val cards = loaded ?: emptyList()
    val filterState = remember { mutableStateOf(WallFilter.All) }
    val tagState = remember { mutableStateOf<String?>(null) }
    val queryState = remember { mutableStateOf("") }
    val shiftState = remember { mutableIntStateOf(0) }
    val sheetState = remember { mutableStateOf<WallSheet?>(null) }
    val screenOriginState = remember { mutableStateOf(Offset.Zero) }
    // Taken once when the screen enters composition and kept fixed across recompositions.
    val openedAt = remember { nowMillis() }
    // No key is needed because it only captures remembered state holders, which stay the same
    // objects for the screen's lifetime.
    val open = remember<(Wall_card, Offset) -> Unit> {
        { card, from -> openCard(screenOriginState, filterState, sheetState, card, from) }
    }
    // Rebuilt only when repos changes; scope and snackbar are remembered, so the captured values
    // stay stable.
    val actions = remember(repos) {
        WallActions(
            onQuickAdd = { draft -> saveDraft(scope, repos, draft) },
            onConfirm = { id, draft -> replaceDraft(scope, repos, id, draft) },
            onDelete = { card -> deleteCard(scope, repos, card) },
            onAccept = { id -> confirmCard(scope, snackbar, repos, id) },
            onDismiss = { id -> dismissCard(scope, snackbar, repos, id) },
        )
    }
    val body: @Composable (Modifier, Boolean) -> Unit = { rail, tab ->
        WallContent(
            cards = cards, openedAt = openedAt, actions = actions, open = open,
            loaded = loaded, filterState = filterState, tagState = tagState,
            queryState = queryState, shiftState = shiftState, modifier = rail, showTabs = tab,
        )
    }

    // Recorded on every placement, so openCard reads the current screen origin.
    Box(modifier = modifier.fillMaxSize().onGloballyPositioned { updateScreenOrigin(screenOriginState, it) }) {
        // Resolve the window class here and hand it to the window content.
        WithWindowClass(Modifier.fillMaxSize()) { wc ->
            WallWindowContent(drawer, onNavigate, body, sheetState, actions, wc)
        }
        // Declared after the window content so the Box draws it on top.
        TeddSnackbarHost(state = snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp))
    }
}
