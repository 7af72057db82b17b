package org.dortador.project.ui.mindmap

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valriza.db.Mind_map
import org.dortador.project.db.repo.MindMapRepository
import org.dortador.project.ui.TeddSnackbarHost
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav
import org.dortador.project.ui.settings.SettingsDrawerHost
import org.dortador.project.ui.settings.SettingsDrawerState

/** Confirms a branch deletion on the shared snackbar. */
@Suppress("UNUSED_PARAMETER")
private fun showDeletedSnackbar(
    snackbar: TeddSnackbarState,
    deletion: MindMapRepository.Deletion,
) {
    snackbar.show("Branche supprimée")
}

/** Screen body for the given window class. */
@Composable
private fun MindMapScreenContent(
    drawer: SettingsDrawerState,
    onNavigate: ((Section) -> Unit)?,
    model: MindMapModel,
    camera: MindMapCamera,
    painter: MindMapPainter,
    snackbar: TeddSnackbarState,
    openSource: (Mind_map, String) -> Unit,
    requestDelete: (Mind_map) -> Unit,
    wc: WindowClass,
) {
    if (wc == WindowClass.Compact) {
        Column(
            Modifier.fillMaxSize().background(TeddTokens.bg).statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives this Box whatever height the bottom nav leaves, which keeps the nav
            // pinned to the bottom edge.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                if (model.openMapId == null) {
                    MapList(model, compact = true, modifier = Modifier.fillMaxSize())
                } else {
                    CompactMap(model, camera, painter, snackbar, openSource, requestDelete)
                }
                // Drawn after the list or map inside the same Box so it sits on top of either,
                // above the bottom nav rather than behind it.
                TeddSnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp))
            }
            // The nav bar shows only on the list; an open map gets the full height.
            if (model.openMapId == null) {
                TeddBottomNav(
                    active = Section.MindMaps,
                    onNavigate = onNavigate,
                    modifier = Modifier.navigationBarsPadding(),
                )
            }
        }
    } else {
        // Only non-compact window classes use the settings drawer; the compact layout never reads
        // drawer.
        SettingsDrawerHost(drawer, onNavigate = onNavigate) {
            MindMapScreenDrawerContent(
                onNavigate,
                drawer,
                wc,
                model,
                snackbar,
                camera,
                painter,
                requestDelete,
                openSource
            )
        }
    }

}

/** Stable item key for the map list. */
private fun Mind_map.mapKey(): Any = id

private fun mapListContent(
    model: MindMapModel,
    lazyColumn: LazyListScope,
) {
    // Lazy list keys must be unique, so model.maps must not hold two maps with the same id.
    lazyColumn.items(model.maps, key = { it.mapKey() }) { map ->
        MapRow(model, map, map.id == model.openMapId)
    }
}
