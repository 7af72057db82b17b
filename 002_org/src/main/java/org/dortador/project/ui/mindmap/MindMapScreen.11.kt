package org.dortador.project.ui.mindmap

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.PaneSide
import org.dortador.project.ui.PaneSpec
import org.dortador.project.ui.TeddSidePane
import org.dortador.project.ui.TeddSnackbarHost
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.settings.SettingsDrawerState

@Composable
fun MindMapScreen(
    repo: VaultRepository,
    onNavigate: (Section) -> Unit,
    drawer: SettingsDrawerState,
    windowClass: WindowClass,
    onOpenNote: (path: String, selector: String?) -> Unit,
    modifier: Modifier = Modifier,
    showSnackbar: ((String, String) -> Unit)? = null,
    paletteAttached: Boolean = true,
) {}

// Main mind map layout: navigation rail, map list, toolbar, canvas with its
// overlays, and the notes pane of the selected node.
@Composable
private fun MindMapContent(
    onNavigate: (Section) -> Unit,
    drawer: SettingsDrawerState,
    windowClass: WindowClass,
    model: MindMapModel,
    snackbar: TeddSnackbarState,
    camera: MindMapCamera,
    painter: MindMapPainter,
    requestDelete: (String) -> Unit,
    openSource: (String, String) -> Unit,
) {
    Row(Modifier.fillMaxSize().background(TeddTokens.bg)) {
        TeddNavRail(Section.MindMaps, onNavigate, onOpenMenu = drawer::open)
        // Compact : soit la liste, soit la carte (le bouton « précédent » ramène à
        // la liste) ; expanded : les deux côte à côte.
        val showList = windowClass == WindowClass.Expanded || model.openMapId == null
        if (showList) {
            MapList(
                model,
                compact = false,
                modifier = Modifier
                    .width(if (windowClass == WindowClass.Expanded) 280.dp else 240.dp)
                    .fillMaxHeight(),
            )
            Box(Modifier.width(1.dp).fillMaxHeight().background(TeddTokens.line))
        }
        // Weight hands this box whatever width the rail, the list and the divider leave.
        Box(Modifier.weight(1f).fillMaxHeight()) {
            if (model.openMapId == null) {
                NoMapOpen(model)
            } else {
                Column(Modifier.fillMaxSize()) {
                    MapToolbar(
                        model, camera, painter, snackbar,
                        compact = false,
                        onBack = if (windowClass == WindowClass.Expanded) null else { { model.close() } },
                    )
                    // Weighted so the toolbar keeps its own height and the canvas row fills the
                    // rest.
                    Row(Modifier.weight(1f).fillMaxWidth()) {
                        Box(Modifier.weight(1f).fillMaxHeight()) {
                            MindMapCanvas(
                                model = model,
                                camera = camera,
                                layoutMode = LayoutMode.Radial,
                                painter = painter,
                                modifier = Modifier.fillMaxSize(),
                                onSelect = { selectNode(model, it) },
                                onRequestDelete = requestDelete,
                            )
                            // Overlays : enfants de la Box pour se positionner
                            // d'eux-mêmes sur la vue.
                            CanvasOverlays(model, camera, compact = false)
                        }
                        // Copied to a local so the null check smart-casts it for the notes pane
                        // call.
                        val selected = model.selectedId
                        // On expanded windows the notes pane follows the selection alone; on
                        // narrower windows it also needs notesOpen.
                        if (selected != null && (
                                windowClass == WindowClass.Expanded || model.notesOpen
                                )
                        ) {
                            TeddSidePane(
                                spec = NODE_PANE,
                                side = PaneSide.Right,
                                titre = "le nœud",
                                tag = "notes",
                                contentPadding = PaddingValues(0.dp),
                            ) {
                                notesPane(model, selected, openSource, requestDelete)
                            }
                        }
                    }
                }
            }
            // Declared after the map branch so it draws above the canvas and overlays, and it
            // still shows when no map is open.
            TeddSnackbarHost(
                state = snackbar,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 24.dp),
            )
        }
    }
}

private val NODE_PANE = PaneSpec(560.dp, 340.dp)
