/*
 * Drives the mind-map screen: MindMapScreen builds one MindMapModel from the repositories, plus a
 * camera, a colour palette and a painter, and passes them to a layout that shows the map list, the
 * open map's canvas with its overlays, or both. The model is the shared state that every
 * composable reads and writes: the map list, the open map, nodes, selection and flags such as
 * creating, notesOpen, revision and lastDeletion. Toolbars, chips and overlays change that state,
 * and the canvas, dialogs and panes recompose from it. A branch deletion goes from
 * requestBranchDelete to the pendingDelete state, then to ConfirmDeleteDialog, then to
 * model.deleteNode, and finally to a snackbar; leaves skip the dialog.
 */
package org.dortador.project.ui.mindmap

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.LocalTeddColors
import org.dortador.project.ui.PaneSpec
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.settings.rememberSettingsDrawer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.testTag
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddSpace
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.style.TextOverflow
import com.valriza.db.Mind_map
import org.dortador.project.ui.TeddIcon
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.style.TextAlign
import org.dortador.project.ui.TeddMenu
import org.dortador.project.ui.TeddMenuEntry
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.navigationBarsPadding
import org.dortador.project.ui.TeddBottomSheet
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.dortador.project.db.repo.MindMapRepository
import org.dortador.project.ui.nav.NavIntent
import org.dortador.project.ui.rememberAfterFrame
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import org.dortador.project.ui.PaneSide
import org.dortador.project.ui.TeddSidePane
import org.dortador.project.ui.TeddSnackbarHost
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.settings.SettingsDrawerState
import org.dortador.project.ui.TeddField

/**
 * Spec for the side pane that holds the selected node's notes in the wide layout; MindMapContent's
 * TeddSidePane is its only user here.
 */
private val NODE_PANE = PaneSpec("mindmap.node", 320.dp, 260.dp, 560.dp)

// Map templates: title, subtitle and the branches created with the map.
private val TEMPLATES: List<Triple<String, String, List<String>>> = listOf(
    Triple("Sujet de cours", "Un cours", listOf("Notions clés", "Exemples", "Questions", "À réviser")),
    Triple("Livre", "Un livre", listOf("Idée centrale", "Arguments", "Citations", "Ce que j'en fais")),
    Triple("Projet", "Un projet", listOf("Objectif", "Étapes", "Risques", "Ressources")),
    Triple("Plan de leçon", "Thème de la leçon", listOf("Objectifs", "Déroulé", "Supports", "Évaluation")),
    Triple("Révision", "Matière à réviser", listOf("Notions clés", "Exercices", "Points faibles")),
    Triple("HDI / Nielsen", "HDI — Heuristiques Nielsen", listOf("Visibilité du statut", "Correspondance système‑monde réel", "Contrôle utilisateur", "Cohérence", "Prévention des erreurs", "Reconnaître > se souvenir", "Flexibilité", "Design esthétique minimaliste", "Reconnaître et diagnostiquer")),
    Triple("Parcours d'onboarding", "Parcours d'onboarding", listOf("Découverte", "Inscription", "Activation", "Première valeur", "Rétention")),
    Triple("Audit de page", "Audit de page", listOf("Hiérarchie visuelle", "Lisibilité", "Accessibilité", "Performance perçue", "Appels à l'action")),
    Triple("Fonctionnalité", "Nouvelle fonctionnalité", listOf("Besoin utilisateur", "Solution proposée", "Alternatives envisagées", "Critères de succès")),
)

/**
 * Root composable: it owns the model, the snackbar state and the pending-delete state. It renders
 * the layout first, then the create dialog and the delete confirmation, so those dialogs are
 * composed only while their triggering state is set.
 */
@Composable
fun MindMapScreen(
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val model = rememberMindMapModel(repos)
    val snackbar = remember { TeddSnackbarState() }
    val drawer = rememberSettingsDrawer()
    val camera = rememberMindMapCamera()
    // The palette is keyed on the open map's colour, so opening a map with another colour, or
    // closing the map (null), yields a new palette.
    val palette = rememberMindMapPalette(model.map?.color)
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val typo = TeddType.body
    val colors = LocalTeddColors.current
    val ink = TeddTokens.ink
    val onAction = TeddTokens.onAction
    val action = TeddTokens.action
    val bg = TeddTokens.bg
    val lime = TeddTokens.lime
    // The theme values read just above are captured when the painter is built. A new painter is
    // built only when the measurer, the density, the palette or the LocalTeddColors value changes.
    val painter = remember(measurer, density, palette, colors) {
        MindMapPainter(
            measurer = measurer,
            density = density,
            body = typo,
            palette = palette,
            ink = ink,
            onRoot = onAction,
            accent = action,
            surface = bg,
            fresh = lime,
        )
    }
    // The node the user asked to delete — held until they confirm in the dialog.
    val pendingDelete = remember { mutableStateOf<String?>(null) }
    // Wrapped in remember so the canvas and panes get a stable (kind, id) lambda. It changes only
    // when onNavigate or the model changes.
    val openSource = remember(onNavigate, model) { { kind: String, id: String -> openLinkedElement(onNavigate, model, kind, id) } }
    // Routes every delete request, from the action row, the node panels and the canvas, through
    // requestBranchDelete, which decides between an immediate delete and the confirmation dialog.
    val requestDelete = remember(model) { { id: String -> requestBranchDelete(model, pendingDelete, snackbar, id) } }

    // WithWindowClass supplies the current width class, and the layout gets it so that the
    // list-and-map arrangement depends on it.
    WithWindowClass(modifier.fillMaxSize()) { windowClass ->
        mindMapContent(
            drawer = drawer,
            onNavigate = onNavigate,
            model = model,
            camera = camera,
            painter = painter,
            snackbar = snackbar,
            openSource = openSource,
            requestDelete = requestDelete,
            windowClass = windowClass,
        )
    }

    // The creating flag is set by the "Nouvelle" buttons. Clearing it in closeCreate removes the
    // dialog from composition, which also discards its typed title.
    if (model.creating) {
        val closeCreate = remember(model) { { model.creating = false } }
        CreateMapDialog(model = model, onClose = closeCreate)
    }
    // The weight is read again on each recomposition while an id is pending, so the dialog's count
    // follows the current node tree.
    pendingDelete.value?.let { id ->
        val deletionWeight = model.deletionWeight(id)
        // Keyed on the id so that a different pending node gets a fresh lambda. The node is
        // deleted first, and then the pending id is cleared, which closes the dialog.
        val onConfirm = remember(model, id) {
            {
                // deleteNode reports the Deletion through this callback, and the callback shows
                // the "Branche supprimée" snackbar.
                model.deleteNode(id) { deletion -> showBranchDeleted(snackbar, deletion) }
                pendingDelete.value = null
            }
        }
        // Cancelling only clears the pending id; the node tree is untouched.
        val onCancel = remember { { pendingDelete.value = null } }
        ConfirmDeleteDialog(weight = deletionWeight, onConfirm = onConfirm, onClose = onCancel)
    }
}

/**
 * Side list of maps: a header with a create button, then either the empty-state onboarding or a
 * scrolling list that takes the remaining height.
 */
@Composable
internal fun MapList(
  model: MindMapModel,
  compact: Boolean,
  modifier: Modifier,
) {
  Column(
    modifier = modifier.padding(
      horizontal = if (compact) TeddSpace.S4 else TeddSpace.S4,
      vertical = TeddSpace.S4,
    ),
    verticalArrangement = Arrangement.spacedBy(TeddSpace.S3),
  ) {
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
      Text(
        "Cartes heuristiques",
        color = TeddTokens.ink,
        style = TeddType.title1,
      )
      Row(
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          "Relie ce que tu apprends.",
          modifier = Modifier.weight(1f),
          color = TeddTokens.inkMuted,
          style = TeddType.body,
        )
        // Setting creating to true is all the button does; MindMapScreen watches that flag and
        // opens CreateMapDialog.
        TeddButton(
          label = "Nouvelle",
          onClick = { model.creating = true },
          variant = TeddButtonKind.Primary,
          size = TeddButtonSize.Sm,
          icon = "plus",
        )
      }
    }

    // With no maps, the templates are offered directly instead of an empty list.
    if (model.maps.isEmpty()) {
      EmptyMaps(model)
    } else {
      LazyColumn(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S2),
      ) {
        // The rows are added to this LazyListScope by mapListContent; MapList only provides the
        // scope and the spacing.
        mapListContent(model, this)
      }
    }
  }
}

// One entry in the list of mind maps: colour bar, title, linked skill/objective and a chevron.
@Composable
internal fun MapRow(model: MindMapModel, map: Mind_map, selected: Boolean) {
    // Looks up the linked skill by id. A null id, or an id absent from model.skills, leaves skill
    // null, and it is then left out of the caption.
    val skill = map.skill_id?.let { sid -> model.skills.firstOrNull { it.id == sid } }
    val objective = map.objective_id?.let { oid -> model.objectives.firstOrNull { it.id == oid } }
    // Falls back to the notes module colour when the map has no colour or when parseHexColor gives
    // null.
    val tint = map.color?.let(::parseHexColor) ?: TeddTokens.modNotes
    val shape = RoundedCornerShape(TeddTokens.rMd)

    // The selected row is told apart by a sunken background and a stronger border. A click opens
    // the map through model.open with the map's id.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) TeddTokens.surfaceSunken else TeddTokens.surface, shape)
            .border(1.dp, if (selected) TeddTokens.lineStrong else TeddTokens.line, shape)
            .clickable { model.open(map.id) }
            .padding(horizontal = TeddSpace.s3, vertical = TeddSpace.s3),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .width(10.dp)
                .height(28.dp)
                .background(tint, RoundedCornerShape(TeddTokens.rFull))
        )

        Column(modifier = Modifier.weight(1f)) {
            Text(
                map.title,
                style = TeddType.bodyStrong,
                color = TeddTokens.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // The caption joins whichever links exist. With a skill named "Algèbre" and an
            // objective titled "Bac", it reads "Compétence : Algèbre · Objectif : Bac". With
            // neither link it is empty, and the caption Text is skipped.
            val line = buildList {
                skill?.let { add("Compétence : ${it.name}") }
                objective?.let { add("Objectif : ${it.title}") }
            }.joinToString(" · ")

            if (line.isNotEmpty()) {
                Text(
                    line,
                    style = TeddType.caption,
                    color = TeddTokens.inkMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        TeddIcon("chevron-right", size = 14.dp, tint = TeddTokens.inkSubtle)
    }
}

// Gabarits de départ (modèles de cartographie).


// ─── États vides ────────────────────────────────────────────────────────────

@Composable
private fun EmptyMaps(model: MindMapModel) {
    // Vertical scroll keeps every template reachable when the list is taller than the pane.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(top = TeddSpace.s4),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s3),
    ) {
        Text("Ta première carte", color = TeddTokens.ink, style = TeddType.title2)
        Text(
            "Un sujet au centre, des branches autour, des notes dans les nœuds. " +
                "Pars d'une page blanche, d'un gabarit, ou convertis une compétence depuis sa fiche.",
            color = TeddTokens.inkMuted, style = TeddType.body,
        )
        TeddButton(
            label = "Nouvelle carte",
            onClick = { model.creating = true },
            kind = TeddButtonKind.Primary,
            icon = "plus",
        )
        Text(
            "GABARITS",
            color = TeddTokens.inkMuted, style = TeddType.overline,
            modifier = Modifier.padding(top = TeddSpace.s2),
        )
        // Each template row creates a map at once from the template's central subject and
        // branches, without going through the create dialog.
        TEMPLATES.forEach { (name, title, branches) ->
            Row(
                Modifier.fillMaxWidth()
                    .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rMd))
                    .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rMd))
                    .clickable { model.createFromTemplate(title, branches) }
                    .padding(TeddSpace.s3),
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TeddIcon("mindmap", size = 16.dp, tint = TeddTokens.modNotes)
                Column(Modifier.weight(1f)) {
                    Text(name, color = TeddTokens.ink, style = TeddType.bodyStrong)
                    Text(
                        branches.joinToString(" · "),
                        color = TeddTokens.inkMuted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = TeddType.caption,
                    )
                }
            }
        }
    }
}

@Composable
private fun EmptyFolder(folder: String) {
    Column(
        Modifier.fillMaxWidth().padding(top = TeddSpace.s4),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Dossier vide", color = TeddTokens.ink, style = TeddType.title2)
        Spacer(Modifier.height(TeddSpace.s2))
        Text("« $folder » ne contient pas encore de carte.", color = TeddTokens.inkMuted, style = TeddType.body)
    }
}

@Composable
private fun EmptyState(text: String) {
    Box(Modifier.fillMaxSize().padding(top = TeddSpace.s6), contentAlignment = Alignment.Center) {
        Text(text, color = TeddTokens.inkMuted, style = TeddType.body)
    }
}

// Placeholder shown when no map is open.
@Composable
private fun NoMapOpen(model: MindMapModel) {
    // Centred placeholder for the map area. The heading depends on whether any map exists, and the
    // create button appears only when there are none.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 420.dp).padding(TeddSpace.s6),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s3),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TeddIcon("mindmap", size = 40.dp, tint = TeddTokens.inkSubtle, strokeWidth = 1.25.dp)
            Text(
                if (model.maps.isEmpty()) "Aucune carte pour l'instant" else "Choisis une carte",
                style = TeddType.title2, color = TeddTokens.ink,
            )
            Text(
                "Tab ajoute un enfant, Maj+Tab un frère, Entrée modifie, Espace plie, " +
                    "les flèches se déplacent, Ctrl+molette zoome.",
                style = TeddType.caption, color = TeddTokens.inkMuted, textAlign = TextAlign.Center,
            )
            if (model.maps.isEmpty()) {
                TeddButton(label = "Nouvelle carte", kind = TeddButtonKind.Primary,
                    icon = "plus", onClick = remember(model) { { model.creating = true } })
            }
        }
    }
}

// Menu for attaching the mind map to a skill or an objective. It builds the
// entries for choosing a skill or an objective and shows the menu.
@Composable
internal fun AttachMenu(model: MindMapModel, onClose: () -> Unit) {
    // With no open map, nothing is drawn and onClose is not invoked.
    val map = model.map ?: return
    // Each section starts with a "none" entry, checked when the map has no link of that kind.
    // Every onClick passes both ids to setAttachments and keeps the other link as it is, so
    // changing the skill never drops the objective and the reverse also holds.
    val entries = buildList {
        add(
            TeddMenuEntry(
                label = "Aucune",
                section = "Compétence",
                icon = "minus",
                checked = map.skill_id == null,
                onClick = { model.setAttachments(null, map.objective_id) },
            ),
        )
        // Only skills whose archived value is 0 are listed.
        model.skills.filter { it.archived == 0L }.forEach { skill ->
            add(
                TeddMenuEntry(
                    label = skill.name,
                    section = "Compétence",
                    icon = "trend",
                    iconColor = parseHexColor(skill.color) ?: TeddTokens.inkMuted,
                    checked = map.skill_id == skill.id,
                    onClick = { model.setAttachments(skill.id, map.objective_id) },
                ),
            )
        }
        add(
            TeddMenuEntry(
                label = "Aucun",
                section = "Objectif",
                icon = "minus",
                checked = map.objective_id == null,
                onClick = { model.setAttachments(map.skill_id, null) },
            ),
        )
        // Only objectives whose status is exactly "active" are listed.
        model.objectives.filter { it.status == "active" }.forEach { objective ->
            add(
                TeddMenuEntry(
                    label = objective.title,
                    section = "Objectif",
                    icon = "goals",
                    iconColor = TeddTokens.modGoals,
                    checked = map.objective_id == objective.id,
                    onClick = { model.setAttachments(map.skill_id, objective.id) },
                ),
            )
        }
    }
    // The menu is always expanded; the caller controls its visibility by composing AttachMenu or
    // not.
    TeddMenu(
        expanded = true,
        onDismiss = onClose,
        entries = entries,
        width = 380.dp,
        searchable = true,
        placeholder = "Chercher une compétence ou un objectif…",
    )
}

/** Superpose la barre de chemin, les contrôles de zoom et le bouton de révision. */
@Composable
private fun CanvasOverlays(model: MindMapModel, camera: MindMapCamera, compact: Boolean) {
    // Every overlay is a child of one full-size Box and is placed by its own alignment, so the
    // overlays share the canvas area without any layout between them.
    Box(Modifier.fillMaxSize()) {
        // Chemin de la racine jusqu'à la sélection (masqué en mode compact).
        model.selectedId?.let { selected ->
            if (!compact) {
                // pathTo gives ids from the root down to the selection. A size of 1 means the root
                // itself is selected, and then no path bar is drawn.
                val path = model.layout.pathTo(selected)
                if (path.size > 1) {
                    Row(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(TeddSpace.S3)
                            .background(TeddTokens.surface.copy(alpha = 0.92f), RoundedCornerShape(TeddTokens.RSm))
                            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.RSm))
                            .padding(horizontal = TeddSpace.S3, vertical = TeddSpace.S1),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Labels come from the node text, and blank or missing text shows "…". A
                        // 30-character label shows its first 28 characters followed by "…", and
                        // only the last crumb, the selection, uses the full ink colour.
                        path.forEachIndexed { index, id ->
                            val text = model.nodes.firstOrNull { it.id == id }?.text
                                ?.takeIf { it.isNotBlank() } ?: "…"
                            Text(
                                "${text.take(28)}${if (text.length > 28) "…" else ""}",
                                style = TeddType.caption,
                                color = if (index == path.lastIndex) TeddTokens.ink else TeddTokens.inkMuted,
                                modifier = Modifier.clickable {
                                    // A crumb click selects that ancestor and sets centerRequest
                                    // to its id.
                                    model.select(id)
                                    model.centerRequest = id
                                },
                            )
                            if (index < path.lastIndex) {
                                TeddIcon("chevron-right", size = 12.dp, tint = TeddTokens.inkSubtle,
                                    modifier = Modifier.padding(horizontal = 2.dp))
                            }
                        }
                    }
                }
            }
        }

        // Contrôles de zoom.
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(TeddSpace.S3),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.S1),
            horizontalAlignment = Alignment.Start,
        ) {
            // Centre de la zone visible, point fixe des zooms par bouton.
            val center = remember(camera) {
                { Offset(camera.viewport.width / 2f, camera.viewport.height / 2f) }
            }
            // The centre lambda reads the viewport when the button is clicked, so the zoom pivots
            // on the current visible centre. The factors 1.25 and 0.8 multiply to 1, so one
            // zoom-in followed by one zoom-out restores the previous scale.
            ZoomButton("zoom-in") { camera.zoomAt(center(), 1.25f) }
            ZoomButton("zoom-out") { camera.zoomAt(center(), 0.8f) }
            // fitRequest is a counter, so each press changes its value even when the map is
            // already fitted.
            ZoomButton("fit") { model.fitRequest += 1 }
        }

        // Aide discrète (hors mode compact).
        if (!compact && model.totalCount < 15 && model.lastDeletion == null && !model.revision) {
            // The hint appears only in the wide layout, while the map has fewer than 15 nodes, no
            // undo banner is showing and revision mode is off.
            Text(
                "Touche un nœud · Tab : enfant · Maj+Tab : frère · Entrée : modifier · Espace : plier · Suppr : supprimer · double-clic : modifier",
                style = TeddType.caption,
                color = TeddTokens.inkSubtle,
                modifier = Modifier.align(Alignment.BottomStart).padding(TeddSpace.S3),
            )
        }

        // Bouton de révision.
        if (model.revision) {
            // In revision mode the centre-bottom slot holds the reveal button, and each press
            // calls revealNext.
            TeddButton(
                text = "Révéler",
                onClick = { model.revealNext() },
                kind = TeddButtonKind.Primary,
                size = TeddButtonSize.Md,
                icon = "eye",
                modifier = Modifier.align(Alignment.BottomCenter).padding(TeddSpace.S4),
            )
        }

        // Annulation d'une branche supprimée (5 s).
        model.lastDeletion?.let { deletion ->
            LaunchedEffect(deletion) {
                // The effect is keyed on the deletion object, so a newer deletion restarts the
                // five-second timer.
                delay(5000L)
                // The identity check clears the banner only if it still shows the deletion this
                // timer was started for, so an old timer never hides a newer undo offer.
                if (model.lastDeletion === deletion) model.lastDeletion = null
            }
            // In revision mode the banner moves to the top because the reveal button already sits
            // at the bottom centre.
            Row(
                modifier = Modifier
                    .align(if (model.revision) Alignment.TopCenter else Alignment.BottomCenter)
                    .padding(TeddSpace.S4)
                    .background(TeddTokens.ink, RoundedCornerShape(TeddTokens.RMd))
                    .padding(horizontal = TeddSpace.S4, vertical = TeddSpace.S2),
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Branche supprimée", style = TeddType.body, color = TeddTokens.bg)
                Text(
                    "Annuler",
                    style = TeddType.bodyStrong,
                    color = TeddTokens.lime,
                    modifier = Modifier.clickable { model.undoDeletion() },
                )
            }
        }
    }
}

// The zoom button composable draws a bordered, clickable square holding a centred icon.
@Composable
private fun ZoomButton(icon: String, onClick: () -> Unit) {
    // Fixed 40 dp square, so the three zoom controls stack into an even column.
    Box(Modifier.width(40.dp).height(40.dp).background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
        .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm))
        .clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        TeddIcon(icon, size = 18.dp, tint = TeddTokens.ink)
    }
}

// Compact map layout: a toolbar, an optional search box, the canvas with its
// overlays, an action row for the selected node, and a notes sheet.
@Composable
internal fun CompactMap(
    model: MindMapModel,
    camera: MindMapCamera,
    painter: MindMapPainter,
    snackbar: TeddSnackbarState,
    openSource: (source: String, type: String) -> Unit,
    requestDelete: (nodeId: String) -> Unit,
) {
    // The narrow layout stacks its parts top to bottom: toolbar, optional search, then the canvas,
    // which takes all remaining height, then the action row.
    Column(Modifier.fillMaxSize()) {
        // Back closes the open map through model.close.
        MapToolbar(model, camera, painter, snackbar, compact = true, onBack = { model.close() })
        // Recherche — sous la barre, dépliée uniquement à la demande.
        if (model.searchOpen) SearchBox(model, Modifier.fillMaxWidth().padding(horizontal = TeddSpace.S3, vertical = TeddSpace.S1))
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The narrow layout draws the tree left to right; the wide layout in MindMapContent
            // uses radial mode.
            MindMapCanvas(model, camera, LayoutMode.LeftToRight, painter, Modifier.fillMaxSize(),
                onRequestDelete = requestDelete)
            CanvasOverlays(model, camera, compact = true)
        }
        // Barre d'actions sur le nœud sélectionné
        val selected = model.selected
        Row(Modifier.fillMaxWidth().background(TeddTokens.surface).border(1.dp, TeddTokens.line)
            .navigationBarsPadding()
            .padding(horizontal = TeddSpace.S2, vertical = TeddSpace.S2), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            // With no selection, "Branche" calls addChild without an id and raises notesOpen. The
            // notes sheet still opens only once a node is selected.
            if (selected == null) {
                // Rien n'est sélectionné : propose une branche et rappelle les gestes utiles.
                ActionChip("plus", "Branche") { model.addChild(); model.notesOpen = true }
                Text("Touche un nœud pour le modifier · pince pour zoomer", style = TeddType.caption, color = TeddTokens.inkMuted,
                    modifier = Modifier.weight(1f).padding(TeddSpace.S2))
            } else {
                ActionChip("plus", "Enfant") { model.addChild(selected.id); model.notesOpen = true }
                // Sibling and delete chips need a parent, so the root can neither get a sibling
                // nor be deleted from this row.
                if (selected.parent_id != null) ActionChip("arrow-down", "Frère") { model.addSibling(selected.id); model.notesOpen = true }
                // Prise de notes
                ActionChip("notes", "Notes") { model.notesOpen = true }
                // Fold is offered only when some node has the selection as its parent. The icon
                // and label follow whether the id is in model.collapsed.
                if (model.nodes.any { it.parent_id == selected.id }) {
                    ActionChip(if (selected.id in model.collapsed) "unfold" else "fold",
                        if (selected.id in model.collapsed) "Déplier" else "Plier") { model.toggleCollapse(selected.id) }
                }
                if (selected.parent_id != null) ActionChip("trash", "Supprimer") { requestDelete(selected.id) }
            }
        }
    }
    // Feuille de notes du nœud sélectionné.
    val selectedId = model.selectedId
    // The sheet needs both notesOpen and a selected id. Dismissing it calls closeNotes.
    TeddBottomSheet(open = model.notesOpen && selectedId != null, onDismiss = { model.closeNotes() }) {
        CompactNodePanel(selectedId, model, openSource, requestDelete)
    }
}

@androidx.compose.runtime.Composable
private fun ActionChip(icon: String, label: String, onClick: () -> Unit) {
    // The minimum size of 56 by 48 dp keeps each chip a usable touch target, even for short
    // labels.
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .widthIn(min = 56.dp)
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = TeddSpace.s1, vertical = TeddSpace.s1),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TeddIcon(icon, size = 20.dp, tint = TeddTokens.ink)
        Text(label, color = TeddTokens.inkMuted, style = TeddType.caption)
    }
}

@androidx.compose.runtime.Composable
private fun CreateMapDialog(model: MindMapModel, onClose: () -> Unit) {
    // The typed title lives in this composable's remember, so it starts empty each time the dialog
    // enters composition.
    val title = remember { mutableStateOf("") }
    // The wrapped close goes both to the dialog's dismiss request and to the content's buttons, so
    // every exit takes the same path.
    val close = rememberAfterFrame(onClose)
    // Turning off the platform default width lets the content's own 440 dp width apply.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        CreateMapDialogContent(title, model, close)
    }
}

private fun ignoreNavigation(it: Section) { } // no-op

// "objective" and "milestone" open the objective, "project" the project; any other kind opens the map's skill.
private fun openLinkedElement(
    onNavigate: (Section) -> Unit,
    model: MindMapModel,
    kind: String,
    id: String,
) {
    // For the default branch on a map with no skill, no skill is requested, but the Skills section
    // still opens.
    when (kind) {
        "project" -> { NavIntent.openProject(id); onNavigate(Section.Projects) }
        "objective", "milestone" -> { NavIntent.openObjective(id); onNavigate(Section.Objectives) }
        else -> { model.map?.skill_id?.let { NavIntent.openSkill(it) }; onNavigate(Section.Skills) }
    }
}

private fun showBranchDeleted(snackbar: TeddSnackbarState, it: MindMapRepository.Deletion) {
    snackbar.show("Branche supprimée")
}

// Branches with descendants ask for confirmation first; leaves are deleted at once.
private fun requestBranchDelete(
    model: MindMapModel,
    pendingDelete: MutableState<String?>,
    snackbar: TeddSnackbarState,
    id: String,
) {
    // A weight above 0 means the node takes other elements with it, so the id is parked and the
    // dialog asks first. For example, weight 3 shows "Elle emporte 3 éléments", while weight 0
    // deletes at once and shows the snackbar.
    if (model.deletionWeight(id) > 0) pendingDelete.value = id
    else model.deleteNode(id) { showBranchDeleted(snackbar, it) }
}

/**
 * Used as the wide canvas's onOpenNotes. Outside the expanded class, the side pane appears only
 * because notesOpen is set here.
 */
private fun openNodeNotes(model: MindMapModel, it: String) {
    model.select(it)
    model.notesOpen = true
}

@androidx.compose.runtime.Composable
private fun NodePanelContent(
    model: MindMapModel,
    selected: String,
    openSource: (String, String) -> Unit,
    requestDelete: (String) -> Unit,
) {
    // Dismissing clears both the selection and notesOpen. Either one alone removes the side pane,
    // since the pane needs a selected id.
    val onDismiss: () -> Unit = remember(model) {
        { model.select(null); model.notesOpen = false }
    }
    MindMapNodePanel(model, selected, compact = false, openSource, requestDelete, onDismiss, Modifier.fillMaxSize().background(TeddTokens.surface))
}



// Main mind map layout: navigation rail, map list, toolbar, canvas with its
// overlays, and the notes pane of the selected node.
@Composable
internal fun MindMapContent(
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
    // The nav rail is always present, and its settings action opens the drawer passed in from
    // MindMapScreen.
    Row(Modifier.fillMaxSize().background(TeddTokens.bg)) {
        TeddNavRail(Section.MindMaps, onNavigate, drawer::open)
        // Compact : soit la liste, soit la carte (le bouton « précédent » ramène à
        // la liste) ; expanded : les deux côte à côte.
        val showList = windowClass == WindowClass.Expanded || model.openMapId == null
        // The list is always shown in the expanded class; otherwise it is shown only while no map
        // is open, so narrower windows alternate between list and map. The 240 dp width therefore
        // applies only when no map is open outside the expanded class.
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
                    Row(Modifier.weight(1f).fillMaxWidth()) {
                        Box(Modifier.weight(1f).fillMaxHeight()) {
                            MindMapCanvas(
                                model = model,
                                camera = camera,
                                mode = LayoutMode.Radial,
                                painter = painter,
                                modifier = Modifier.fillMaxSize(),
                                onOpenNotes = { openNodeNotes(model, it) },
                                onRequestDelete = requestDelete,
                            )
                            // Overlays : enfants de la Box pour se positionner
                            // d'eux-mêmes sur la vue.
                            CanvasOverlays(model, camera, compact = false)
                        }
                        val selected = model.selectedId
                        // In the expanded class the pane follows the selection alone; otherwise it
                        // also needs notesOpen.
                        if (selected != null && (
                                windowClass == WindowClass.Expanded || model.notesOpen
                                )
                        ) {
                            TeddSidePane(
                                spec = NODE_PANE,
                                side = PaneSide.Right,
                                title = "le nœud",
                                icon = "notes",
                                contentPadding = PaddingValues(0.dp),
                            ) {
                                NodePanelContent(model, selected, openSource, requestDelete)
                            }
                        }
                    }
                }
            }
            // Placed last in the weighted Box so it draws above the canvas and its overlays,
            // whether or not a map is open.
            TeddSnackbarHost(
                state = snackbar,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 24.dp),
            )
        }
    }
}



/** Retour utilisateur : nombre d'éléments ajoutés. */
internal fun showAddedSnackbar(snackbar: TeddSnackbarState, added: Int) {
    snackbar.show(
        if (added == 0) "Rien de nouveau dans la compétence"
        else "$added élément${if (added > 1) "s" else ""} ajouté${if (added > 1) "s" else ""}",
    )
}

// — Extraction des lambdas du panneau de recherche. —

private fun updateSearch(model: MindMapModel, text: String) { model.search = text }

/** Compteur des résultats, affiché seulement pendant une recherche. */
@Composable
private fun SearchCount(model: MindMapModel) {
    val count = model.matches.size
    if (model.search.isNotBlank()) {
        Text(
            if (count == 0) "0" else "$count",
            style = TeddType.caption,
            color = TeddTokens.inkMuted,
        )
    }
}

// — Lambdas du panneau de nœud. Sélection + notes, et suppression. —

private fun selectAndOpenNotes(model: MindMapModel, id: String) {
    model.select(id); model.notesOpen = true
}

/** Panneau compact du nœud sélectionné. La suppression ferme d'abord les notes. */
@Composable
private fun CompactNodePanel(
    selectedId: String?,
    model: MindMapModel,
    openSource: (String, String) -> Unit,
    requestDelete: (String) -> Unit,
) {
    // Nothing is drawn without a selection, which can only happen here while the sheet is closing.
    if (selectedId != null) {
        // Lowering notesOpen before forwarding closes the sheet, so it is gone before the delete
        // runs or the confirmation dialog appears. The lambda is keyed on requestDelete so it
        // always forwards to the current handler.
        val onDelete = remember(model, requestDelete) {
            { id: String -> model.notesOpen = false; requestDelete(id) }
        }
        val onClose = remember(model) { { model.closeNotes() } }
        MindMapNodePanel(
            model, selectedId, compact = true,
            onOpenSource = openSource, onRequestDelete = onDelete,
            onClose = onClose, modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp),
        )
    }
}

// — Lambdas du dialogue de création de carte. —

private fun onTitleChanged(title: MutableState<String>, text: String) { title.value = text }

/** Création depuis un modèle : sans titre saisi, le nom du modèle sert de titre. */
private fun createFromTemplateTitle(
    model: MindMapModel,
    branches: List<String>,
    close: () -> Unit,
    title: MutableState<String>,
    t: String,
) {
    val finalTitle = title.value.ifBlank { t }
    model.createFromTemplate(finalTitle, branches)
    close()
}

/** Création d'une carte avec le titre saisi. */
private fun createMap(model: MindMapModel, close: () -> Unit, title: MutableState<String>) {
    // The title is passed as typed. The "Créer" button that calls this is enabled only for a
    // non-blank title.
    model.create(title.value)
    close()
}

// Body of the new-map dialog: the title field, the template buttons and the create and cancel buttons.
@Composable
private fun CreateMapDialogContent(
    title: MutableState<String>,
    model: MindMapModel,
    onClose: () -> Unit,
) {
    Column(
        modifier = Modifier
            .width(440.dp)
            .background(TeddTokens.surfaceOverlay, RoundedCornerShape(TeddTokens.RLg))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.RLg))
            .padding(TeddSpace.S6),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S4),
    ) {
        Text("Nouvelle carte heuristique", color = TeddTokens.ink, style = TeddType.title2)
        TeddField(
            label = "Sujet central",
            value = title.value,
            onValueChange = { title.value = it },
            placeholder = "Ce que tu veux comprendre",
        )
        Text("Ou pars d'un gabarit :", color = TeddTokens.inkMuted, style = TeddType.caption)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.S2),
        ) {
            // Template buttons ignore the typed title and use the template's central subject, then
            // close the dialog.
            TEMPLATES.forEach { (label, centre, branches) ->
                TeddButton(
                    text = label,
                    onClick = {
                        model.createFromTemplate(centre, branches)
                        onClose()
                    },
                    kind = TeddButtonKind.Secondary,
                    size = TeddButtonSize.Sm,
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
            verticalAlignment = Alignment.Top,
        ) {
            // Disabled while the title is blank or only whitespace, so create never receives an
            // empty subject from this button.
            TeddButton(
                text = "Créer",
                onClick = {
                    createMap(model, onClose, title)
                },
                kind = TeddButtonKind.Primary,
                enabled = title.value.isNotBlank(),
                modifier = Modifier.weight(1f),
            )
            TeddButton(text = "Annuler", onClick = onClose, kind = TeddButtonKind.Ghost)
        }
    }
}

/** Gabarits de cartes : libellé du bouton, sujet central, branches de premier niveau. */


// Asks before deleting a branch; weight is the number of elements the branch takes with it.
@Composable
private fun ConfirmDeleteDialog(
    weight: Int,
    onConfirm: () -> Unit,
    onClose: () -> Unit,
) {
    // Dismissing outside the dialog counts as cancel and does not delete.
    Dialog(onDismissRequest = onClose) {
        Column(
            Modifier
                .width(400.dp)
                .background(TeddTokens.surfaceOverlay, RoundedCornerShape(TeddTokens.rLg))
                .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rLg))
                .padding(TeddSpace.s6),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s4),
        ) {
            Text("Supprimer cette branche ?", style = TeddType.title2, color = TeddTokens.ink)
            // The plural follows the weight: 1 gives "1 élément", and 4 gives "4 éléments".
            Text(
                "Elle emporte $weight élément${if (weight > 1) "s" else ""} : sous-branches et notes écrites dedans. Les notes de tes carnets restent à leur place.",
                style = TeddType.body, color = TeddTokens.inkMuted,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalAlignment = Alignment.Top) {
                TeddButton("Supprimer", onConfirm, modifier = Modifier.weight(1f), kind = TeddButtonKind.Primary)
                TeddButton("Annuler", onClose, kind = TeddButtonKind.Ghost)
            }
        }
    }
}
