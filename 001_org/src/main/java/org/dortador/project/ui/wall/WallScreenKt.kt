package org.dortador.project.ui.wall

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.valriza.db.Wall_card
import org.dortador.project.db.repo.WallFilter
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.settings.SettingsDrawerHost
import org.dortador.project.ui.settings.SettingsDrawerState

// Compact windows get a bottom navigation bar; wider windows get a navigation rail
// inside the settings drawer host. The card sheet is shown on top when a target is set.
@Suppress("ComposeModifierMissing")
@Composable
private fun wallScreenContent(
    drawer: SettingsDrawerState,
    onNavigate: (Section) -> Unit,
    body: @Composable (Modifier, Boolean) -> Unit,
    sheetDelegate: MutableState<WallSheetTarget?>,
    actions: WallActions,
    wc: WindowClass,
) {
    if (wc == WindowClass.Compact) {
        Column(
            Modifier
                .fillMaxSize()
                .background(TeddTokens.bg)
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The weight gives the body all the height left after the bottom bar. True tells the
            // body the layout is compact.
            body(Modifier.weight(1f).fillMaxWidth(), true)
            TeddBottomNav(Section.Wall, onNavigate, modifier = Modifier.navigationBarsPadding())
        }
    } else {
        SettingsDrawerHost(drawer = drawer, onNavigate = onNavigate) {
            Row(
                Modifier
                    .fillMaxSize()
                    .background(TeddTokens.bg),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Keyed on drawer, so the callback is rebuilt only when the drawer state object
                // changes and the rail keeps a stable parameter.
                val onSettings = remember(drawer) { { drawer.setOpen(true) } }
                TeddNavRail(Section.Wall, onNavigate, onSettings = onSettings)
                // False marks the wide layout. The weight gives the body the width left beside the
                // rail.
                body(Modifier.weight(1f).fillMaxSize(), false)
            }
        }
    }

    // Reading the state here makes this function recompose whenever the target changes.
    val target = readSheet(sheetDelegate)
    if (target != null) {
        val compact = wc == WindowClass.Compact
        // Writing null makes the read above return null on the next recomposition, which removes
        // the sheet. The lambda is remembered so the sheet keeps the same callback across
        // recompositions.
        val onDismiss = remember { { writeSheet(sheetDelegate, null); Unit } }
        WallCardSheet(target = target, compact = compact, actions = actions, onDismiss = onDismiss)
    }
}

/**
 * Reading the value during composition subscribes the caller to changes.
 */
private fun readLoaded(loadedDelegate: State<List<Wall_card>>): List<Wall_card> = loadedDelegate.value

private fun readFilter(filterDelegate: MutableState<WallFilter>): WallFilter = filterDelegate.value

private fun writeFilter(filterDelegate: MutableState<WallFilter>, filter: WallFilter) { filterDelegate.value = filter }

private fun readTag(tagDelegate: MutableState<String>): String = tagDelegate.value

private fun writeTag(tagDelegate: MutableState<String>, value: String) { tagDelegate.value = value }

private fun readQuery(queryDelegate: MutableState<String>): String = queryDelegate.value
