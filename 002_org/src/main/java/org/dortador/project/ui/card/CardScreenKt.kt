package org.dortador.project.ui.card

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.card.BusinessCard
import org.dortador.project.ui.TeddSnackbarHost
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.settings.SettingsDrawerState

// Navigation rail beside the body, which fills the remaining width.
@Composable
private fun CardScreenRow(
    onNavigate: (Section) -> Unit,
    drawer: SettingsDrawerState,
    body: @Composable (Modifier, Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxSize().background(TeddTokens.bg),
        verticalAlignment = Alignment.Top,
    ) {
        // Remembered per drawer so the rail gets the same function instance on every
        // recomposition; a bare bound reference would make a new object each time.
        val openDrawer = remember(drawer) { drawer::open }
        TeddNavRail(
            current = Section.Card,
            onNavigate = onNavigate,
            onOpenDrawer = openDrawer,
        )
        // Weight is only available inside the Row scope and gives the body all width left after
        // the rail. This layout always passes false as the second argument.
        body(Modifier.weight(1f).fillMaxSize(), false)
    }
}

/**
 * Assigning writes the state's value, so composables reading it recompose.
 */
private var MutableState<BusinessCard>.draft: BusinessCard
    get() = value
    set(card) { value = card }

private var MutableState<Boolean>.newerArrived: Boolean
    get() = value
    set(newer) { value = newer }

// Card content (when loaded) with the snackbar host pinned to the bottom.
@Composable
private fun CardScreenBox(
    card: BusinessCard?,
    snackbar: TeddSnackbarState,
    update: (BusinessCard) -> Unit,
    dirty: Boolean,
    save: () -> Unit,
    cancel: () -> Unit,
    newerArrivedDelegate: MutableState<Boolean>,
    bodyModifier: Modifier,
    compact: Boolean,
) {
    Box(modifier = bodyModifier) {
        if (card != null) {
            CardContent(
                card = card,
                update = update,
                dirty = dirty,
                newerArrived = newerArrivedDelegate.value,
                save = save,
                cancel = cancel,
                snackbar = snackbar,
                compact = compact,
            )
        }
        // Declared after the content so it draws above it, and it is shown even while no card is
        // loaded.
        TeddSnackbarHost(
            state = snackbar,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 28.dp),
        )
    }
}
