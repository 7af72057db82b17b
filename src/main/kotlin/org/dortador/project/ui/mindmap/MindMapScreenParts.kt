/*
 * Builds the parts of the mind map screen: the toolbar with its actions and overflow menu, the
 * search box, the screen body for each window class, the lazy map list items and the PNG export.
 * Every part reads and writes a shared MindMapModel, including search, searchOpen, revision,
 * notesOpen, fitRequest and openMapId. A change made in one part, such as opening search from the
 * menu, therefore shows up in another on recomposition. Export starts from a button or menu entry
 * in a coroutine, renders the model's layout into a graphics layer, passes the image to the
 * platform share hook and reports the result on the snackbar.
 */
package org.dortador.project.ui.mindmap

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.dortador.project.card.TeddShare
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddMenu
import org.dortador.project.ui.TeddMenuEntry
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import org.dortador.project.ui.TeddField
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.valriza.db.Mind_map
import org.dortador.project.db.repo.MindMapRepository
import org.dortador.project.ui.TeddSnackbarHost
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav
import org.dortador.project.ui.settings.SettingsDrawerHost
import org.dortador.project.ui.settings.SettingsDrawerState

// Top bar of the mind map screen: the title and subtitle, the add, search and
// fold buttons, and the overflow menu with its attach and export entries.
@Composable
internal fun MapToolbar(
    model: MindMapModel,
    camera: MindMapCamera,
    painter: MindMapPainter,
    snackbar: TeddSnackbarState,
    compact: Boolean,
    onBack: (() -> Unit)?,
) {
    // With no map loaded the toolbar emits nothing and returns before its remembered state is
    // created.
    val map = model.map ?: return
    val scope = rememberCoroutineScope()
    // menuOpen drives the overflow menu. attachOpen shows AttachMenu, whose dismiss callback
    // clears it again.
    var menuOpen by remember { mutableStateOf(false) }
    var attachOpen by remember { mutableStateOf(false) }

    // Layer the map is drawn into when sharing or exporting it as an image.
    val shareLayer = rememberGraphicsLayer()
    // Density and the background colour are read here during composition because exportMapImage
    // runs later in a coroutine, where LocalDensity cannot be read.
    val density = LocalDensity.current
    val shareBg = TeddTokens.bg

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TeddTokens.surface)
            .padding(horizontal = TeddSpace.s3, vertical = TeddSpace.s2),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            TeddIconButton(onClick = onBack) { TeddIcon("back") }
        }
        Column(Modifier.weight(1f)) {
            Text(map.title, style = TeddType.heading, color = TeddTokens.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Looks up the linked skill and objective by id in the model's loaded lists. If an id
            // is set but has no match, the lookup gives null and that part of the subtitle is left
            // out.
            val skill = map.skill_id?.let { sid -> model.skills.find { it.id == sid } }
            val objective = map.objective_id?.let { oid -> model.objectives.find { it.id == oid } }
            // For skill "Kotlin", no objective and 3 nodes this gives "Compétence : Kotlin · 3
            // nœuds". In revision with 1 of 3 revealed it adds "révision : 1 / 3 révélés". Only a
            // count of exactly 1 is singular, so 0 reads "0 nœuds".
            val origin = buildList {
                skill?.let { add("Compétence : ${it.name}") }
                objective?.let { add("Objectif : ${it.title}") }
                add(if (model.totalCount == 1) "1 nœud" else "${model.totalCount} nœuds")
                if (model.revision) add("révision : ${model.revealedCount} / ${model.totalCount} révélés")
            }.joinToString(" · ")
            Text(origin, style = TeddType.caption, color = TeddTokens.inkMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }

        // Primary action — always visible.
        TeddButton(
            label = if (compact) "Nœud" else "Ajouter un nœud",
            icon = "plus",
            kind = TeddButtonKind.Primary,
            size = TeddButtonSize.Sm,
            kbd = if (compact) null else "Tab",
            onClick = {
                model.addChild()
                if (compact) model.notesOpen = true
            },
        )

        // On compact windows search, fold, unfold and image export are not shown here; they appear
        // as overflow menu entries instead.
        if (!compact) {
            // Search
            if (model.searchOpen) {
                // While searchOpen is true the search box replaces the search icon. The box closes
                // itself by setting searchOpen back to false.
                SearchBox(model, Modifier.width(240.dp))
            } else {
                TeddIconButton(onClick = { model.searchOpen = true }) { TeddIcon("search") }
            }
            TeddIconButton(onClick = model::collapseAll) { TeddIcon("fold") }
            TeddIconButton(onClick = model::expandAll) { TeddIcon("unfold") }
            // Partager l'image : uniquement si la plateforme sait partager une image.
            if (TeddShare.shareImage != null) {
                TeddIconButton(
                    onClick = { scope.launch { exportMapImage(shareLayer, model, painter, density, shareBg, map, snackbar) } },
                ) { TeddIcon("image") }
            }
        }

        // Overflow menu
        Box {
            TeddIconButton(onClick = { menuOpen = true }) { TeddIcon("more") }
            // Same export call as the image button, kept as a lambda for the compact menu entry.
            val export: () -> Unit = { scope.launch { exportMapImage(shareLayer, model, painter, density, shareBg, map, snackbar) } }
            TeddMenu(
                open = menuOpen,
                onDismiss = { menuOpen = false },
                entries = buildList {
                    add(TeddMenuEntry("Rattacher à une compétence ou un objectif…", icon = "link", onClick = { attachOpen = true }))
                    // The refresh entry is offered only when the map is linked to a skill. Its
                    // callback receives a count n, which is shown through showAddedSnackbar.
                    if (map.skill_id != null) {
                        add(TeddMenuEntry("Mettre à jour depuis la compétence", icon = "refresh", onClick = {
                            model.refreshFromSkill { n -> showAddedSnackbar(snackbar, n) }
                        }))
                    }
                    // Toggles revision mode. Entering it also collapses to level 1 and selects the
                    // root so the test starts from the top. Leaving it keeps the current folds.
                    add(
                        TeddMenuEntry(
                            if (model.revision) "Quitter la révision" else "Mode révision",
                            icon = "layers",
                            hint = "se tester",
                            onClick = {
                                model.revision = !model.revision
                                if (model.revision) {
                                    // On démarre en ne montrant que le niveau 1 pour s'auto-tester.
                                    model.collapseToLevel1(); model.select(model.root?.id)
                                }
                            },
                        ),
                    )
                    add(TeddMenuEntry("Replier au niveau 1", icon = "fold", onClick = model::collapseToLevel1))
                    if (compact) {
                        add(TeddMenuEntry("Tout replier", icon = "fold", onClick = model::collapseAll))
                        add(TeddMenuEntry("Tout déplier", icon = "unfold", onClick = model::expandAll))
                        add(TeddMenuEntry("Chercher dans la carte", icon = "search", onClick = { model.searchOpen = true }))
                        if (TeddShare.shareImage != null) {
                            add(TeddMenuEntry("Exporter l'image", icon = "image", onClick = export))
                        }
                    }
                    // Each press increments the counter, so a repeated fit request still changes
                    // the observed value.
                    add(TeddMenuEntry("Ajuster la vue", icon = "fit", kbd = if (compact) null else "Ctrl 0", onClick = { model.fitRequest++ }))
                    // The deletion snackbar is shown right after deleteMap is called, without
                    // waiting for any result.
                    add(TeddMenuEntry("Supprimer la carte", icon = "trash", danger = true, onClick = {
                        model.deleteMap(map.id); snackbar.show("Carte supprimée")
                    }))
                },
                width = 320.dp,
                alignEnd = true,
            )
            // AttachMenu is placed in the same Box as the overflow button and closes by resetting
            // attachOpen.
            if (attachOpen) AttachMenu(model) { attachOpen = false }
        }
    }
}

// Search bar of the mind map screen: a text field with Enter/Escape handling and a close button.
@Composable
internal fun SearchBox(model: MindMapModel, modifier: Modifier = Modifier) {
  Row(modifier, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1),
      verticalAlignment = Alignment.CenterVertically) {
    // onPreviewKeyEvent sees keys before the text field does. Returning true consumes the key, so
    // Enter and Escape never reach the field. Only KeyDown is handled, so the matching key-up is
    // passed on.
    TeddField("", model.search, { model.search = it }, modifier = Modifier.weight(1f).onPreviewKeyEvent { e ->
      when {
        e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter) -> {
          // Enter and numpad Enter both move to the next match for the current query.
          model.nextMatch(); true
        }
        e.type == KeyEventType.KeyDown && e.key == Key.Escape -> {
          // Escape closes the box and clears the query, the same as the close button below.
          model.searchOpen = false; model.search = ""; true
        }
        else -> false
      }
    }, leadingIcon = { Ico(Icons.Filled.Search) },
      placeholder = "Chercher… (Entrée : suivant)")
    TeddIconButton({ model.searchOpen = false; model.search = "" }) { Ico(Icons.Filled.Close) }
  }
}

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
internal fun mindMapContent(
    drawer: SettingsDrawerState,
    onNavigate: (Section) -> Unit,
    model: MindMapModel,
    camera: MindMapCamera,
    painter: MindMapPainter,
    snackbar: TeddSnackbarState,
    openSource: (String, String) -> Unit,
    requestDelete: (String) -> Unit,
    windowClass: WindowClass,
) {
    val wc = windowClass
    // The compact layout shows one full-screen column. Larger window classes go to the
    // drawer-hosted layout in the else branch.
    if (wc == WindowClass.Compact) {
        Column(
            Modifier.fillMaxSize().background(TeddTokens.bg).statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // With no open map the column shows the map list; otherwise it shows the single
                // open map.
                if (model.openMapId == null) {
                    MapList(model, compact = true, modifier = Modifier.fillMaxSize())
                } else {
                    CompactMap(model, camera, painter, snackbar, openSource, requestDelete)
                }
                // The snackbar host sits inside the same Box after the content, so it draws over
                // both the list and the map, 16dp above the bottom.
                TeddSnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp))
            }
            // Bottom navigation appears only with the list, so an open map gets the full height.
            if (model.openMapId == null) {
                TeddBottomNav(
                    Section.MindMaps,
                    onNavigate = onNavigate,
                    modifier = Modifier.navigationBarsPadding(),
                )
            }
        }
    } else {
        // MindMapContent takes its arguments in a different order from this function's parameters,
        // so it is called positionally in that order.
        SettingsDrawerHost(drawer, onNavigate = onNavigate) {
            MindMapContent(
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

/**
 * Adds one lazy item per map to the caller's LazyListScope. Keys come from the map id, so rows
 * keep their item state when the list changes order. A row is marked open when its id equals
 * openMapId.
 */
internal fun mapListContent(
    model: MindMapModel,
    lazyColumn: LazyListScope,
) {
    lazyColumn.items(model.maps, key = { it.mapKey() }) { map ->
        MapRow(model, map, map.id == model.openMapId)
    }
}

/** Rend la carte en PNG et la confie à l'hôte d'image (dialogue d'enregistrement sur ordinateur). */
private suspend fun exportMapImage(
    layer: GraphicsLayer,
    model: MindMapModel,
    painter: MindMapPainter,
    density: Density,
    background: Color,
    map: Mind_map,
    snackbar: TeddSnackbarState,
) {
    // Without a platform image-share hook the export ends silently.
    val share = TeddShare.shareImage ?: return
    // runCatching wraps both rendering and sharing, so an exception from either shows the failure
    // snackbar. The share hook returns a message or null, and null shows nothing.
    runCatching {
        val image = exportMindMapImage(layer, model.layout, painter, density, background, model.noteCounts)
        share(exportFileName(map.title), image)
    }
        .onSuccess { message -> message?.let { snackbar.show(it) } }
        .onFailure { snackbar.show("L'export de l'image a échoué.") }
}

/** Icône Material de la barre de recherche, à la taille et l'encre des icônes du kit. */
@Composable
private fun Ico(icon: ImageVector) {
    // Decorative icon with no content description, drawn at 16dp in the muted ink.
    Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = TeddTokens.inkMuted)
}
