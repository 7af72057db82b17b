/*
 * Builds the portfolio screen over a PortfolioModel made from the repositories; the composables
 * below read and write that model's fields (tab, selected family, competence and piece ids,
 * editor, confirmDelete, publishing, export flags) instead of holding their own state. The window
 * class picks the layout. The compact layout is one column where a selection swaps the list for a
 * detail view with a back action. The expanded layout has a nav rail, resizable side panes and a
 * detail area. Recueil goes from families to competences to one competence, Portfolio from pieces
 * to one piece. Dialogs appear whenever their model field is non-null.
 */
package org.dortador.project.ui.portfolio

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.valriza.db.Portfolio_piece
import org.dortador.project.db.TeddRepositories
import org.dortador.project.server.LocalServerSession
import org.dortador.project.ui.PaneSpec
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.admin.slugify
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.TeddTab
import org.dortador.project.ui.TeddTabs
import org.dortador.project.ui.projects.ProjectsConfirmDelete
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddMenu
import org.dortador.project.ui.TeddMenuEntry
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import org.dortador.project.ui.TeddScreenHeader
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.settings.SettingsDrawerHost
import org.dortador.project.ui.settings.rememberSettingsDrawer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddSidePane
import org.dortador.project.ui.TeddSpace
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.nav.TeddBottomNav
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import org.dortador.project.ui.TeddSnackbarHost
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.LocalUseFullScreenForm
import androidx.compose.foundation.layout.ColumnScope
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddFilterChip
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.settings.SettingsDrawerState
import androidx.compose.ui.graphics.Color
import com.valriza.db.Competence
import org.dortador.project.ui.PaneRailItem
import org.dortador.project.ui.TeddPaneRail
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.platform.ClipboardManager
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddCheckbox

/** Default pane specs. */
private val FAMILIES_PANE = PaneSpec("portfolio.families", default = 232.dp, min = 180.dp, max = 360.dp)
/**
 * Width bounds for the competences list pane: it starts at 320dp and is held between 240dp and
 * 520dp, with the string as its first PaneSpec argument.
 */
private val COMPETENCES_PANE = PaneSpec("portfolio.competences", default = 320.dp, min = 240.dp, max = 520.dp)
/**
 * Width bounds for the pieces list pane: it starts at 340dp and is held between 260dp and 560dp.
 */
private val PIECES_PANE = PaneSpec("portfolio.pieces", default = 340.dp, min = 260.dp, max = 560.dp)

/**
 * Entry point of the screen. The order matters: the model is created first, then the tab is
 * seeded, then the session is attached, and only then is the layout composed. This way the dialogs
 * and layouts see a model whose tab and session are already set.
 */
@Composable
fun PortfolioScreen(
  repos: TeddRepositories,
  onNavigate: (Section) -> Unit = {},
  modifier: Modifier = Modifier,
  /** Initial tab. `remember(model)` seeds it only when the model changes, so the tab
   *  chips keep owning the live value. */
  initialTab: PortfolioTab = PortfolioTab.Recueil,
) {
  val model = rememberPortfolioModel(repos)
  // The block runs only when the model instance changes, so initialTab is written once per model.
  // Later recompositions with the same model leave the tab chosen through the chips untouched.
  remember(model) { model.tab = initialTab }
  // Reassigned on every recomposition so the model follows the current server session.
  // PublishPieceDialog reads model.session to decide between real publishing and marking as
  // published.
  model.session = LocalServerSession.current
  // Called for its effect inside this composition; its result is not kept.
  rememberPortfolioImageLoader()
  // WithWindowClass hands the measured window class to the content, which chooses the compact or
  // expanded layout from it.
  WithWindowClass(modifier.fillMaxSize()) { wc -> PortfolioScreenContent(model, onNavigate, wc) }
}

/**
 * Publish dialog for one piece. A missing session counts as not supra, which leads to the
 * mark-as-published variant of the card.
 */
@Suppress("FunctionNaming")
@Composable
private fun PublishPieceDialog(p: Portfolio_piece, model: PortfolioModel) {
  val isSupra = model.session?.isSupra == true
  // Keyed on the piece id, so the language resets to "fr" when a different piece is published, but
  // survives recompositions for the same piece.
  val langState = remember(p.id) { mutableStateOf("fr") }
  // Starts from the piece title passed through slugify; keyed on the piece id like the language,
  // so user edits are kept until another piece opens the dialog.
  val slugState = remember(p.id) { mutableStateOf(slugify(p.title)) }

  // Dismissal is ignored while a publish is in progress. Otherwise clearing model.publishing
  // removes the dialog, since PortfolioDialogs composes it only while that field holds a piece.
  Dialog(onDismissRequest = { if (!model.publishBusy) model.publishing = null }) {
    publishPieceDialogCard(p, isSupra, slugState, model, langState)
  }
}


/**
 * Composes the screen's dialogs from three independent model fields: publishing, editor and
 * confirmDelete. Each one shows whenever its field is non-null, and each is closed by setting the
 * field back to null.
 */
@Composable
private fun PortfolioDialogs(model: PortfolioModel) {
    // Passes the piece being published to the publish dialog.
    model.publishing?.let { p -> PublishPieceDialog(p, model) }

    // The editor variant picks the dialog. An existing row of null means a new record, which is
    // how the compact add button opens a blank form; family, competence and criterion editors also
    // carry their parent id.
    when (val e = model.editor) {
        is PortfolioEditor.Family -> FamilyEditorDialog(e.existing, model)
        is PortfolioEditor.Competence -> CompetenceEditorDialog(e.existing, e.familyId, model)
        is PortfolioEditor.Criterion -> CriterionEditorDialog(e.existing, e.competenceId, model)
        is PortfolioEditor.Piece -> PieceEditorDialog(e.existing, model)
        // No editor open: nothing is composed.
        null -> Unit
    }

    // The title and explanation depend on the kind of target, while the question line shows the
    // target's own name. The explanations describe what each deletion takes with it, for example
    // deleting a criterion leaves its pieces attached to the whole competence.
    model.confirmDelete?.let { target ->
        val (title, text) = when (target) {
            is DeleteTarget.Family ->
                "Supprimer la famille ?" to
                    "Ses compétences, leurs critères et les rattachements de pièces partent avec elle."
            is DeleteTarget.Competence ->
                "Supprimer la compétence ?" to
                    "Ses critères et les rattachements de pièces partent avec elle."
            is DeleteTarget.Criterion ->
                "Supprimer le critère ?" to
                    "Les pièces qui le visaient restent rattachées à la compétence entière."
            is DeleteTarget.Piece ->
                "Supprimer la pièce ?" to "Son récit et ses rattachements sont supprimés."
        }
        // Dismissing clears confirmDelete. Confirming dispatches on the same target kind to the
        // matching model delete method, passing the row carried by the target.
        ProjectsConfirmDelete(
            title = title,
            question = target.name,
            explanation = text,
            onDismiss = { model.confirmDelete = null },
            onConfirm = {
                when (target) {
                    is DeleteTarget.Family -> model.deleteFamily(target.row)
                    is DeleteTarget.Competence -> model.deleteCompetence(target.row)
                    is DeleteTarget.Criterion -> model.deleteCriterion(target.row)
                    is DeleteTarget.Piece -> model.deletePiece(target.row)
                }
            },
        )
    }
}

/* -------------------------------------------------------------------------- *
 *  Onglets
 * -------------------------------------------------------------------------- */

@Composable
private fun PortfolioTabs(
    tab: PortfolioTab,
    onChange: (PortfolioTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tabs are keyed by enum name and mapped back with valueOf, which only receives names built
    // from PortfolioTab.entries here. The remembered lambda is rebuilt only when onChange changes.
    TeddTabs(
        tabs = PortfolioTab.entries.map { TeddTab(it.name, it.label) },
        selected = tab.name,
        onSelect = remember(onChange) { { it: String -> onChange(PortfolioTab.valueOf(it)) } },
        modifier = modifier,
    )
}


/** Bouton d'export et son menu : Markdown et PDF par type d'export, plus l'option des brouillons. */
@Composable
private fun ExportMenu(model: PortfolioModel) {
    // Read during composition because composition locals cannot be read inside the click callbacks
    // below.
    val clipboard = LocalClipboardManager.current
    Box {
        // Opens the menu; the button shows as selected while exportOpen is true.
        TeddIconButton(
            onClick = { model.exportOpen = true },
            size = 32.dp,
            selected = model.exportOpen,
            icon = { TeddIcon("download", size = 20.dp, color = TeddTokens.ink) },
        )
        // Rebuilt on every recomposition from the model's flags. With N export kinds the list has
        // 2N+1 entries when PDF is available (Markdown and PDF per kind, plus the drafts toggle).
        // Otherwise it has N+2 (Markdown per kind, the toggle and the disabled note).
        val entries = buildList {
            ExportKind.entries.forEach { kind ->
                add(TeddMenuEntry(
                    label = "${kind.label} · Markdown${if (model.markdownToFile) "" else " (copier)"}",
                    onClick = { model.export(kind, pdf = false) { text -> if (text != null) clipboard.setText(AnnotatedString(text)) } },
                    icon = "copy",
                ))
                // PDF entries pass ignoreExport as the callback, so any text the export returns is
                // discarded here.
                if (model.pdfAvailable) add(TeddMenuEntry(
                    label = "${kind.label} · PDF",
                    onClick = { model.export(kind, pdf = true, ignoreExport()) },
                    icon = "print",
                ))
            }
            // keepOpen lets the drafts option be toggled without closing the menu; checked mirrors
            // model.exportDrafts.
            add(TeddMenuEntry(
                label = "Inclure les brouillons",
                onClick = { model.exportDrafts = !model.exportDrafts },
                checked = model.exportDrafts,
                keepOpen = true,
            ))
            // Disabled entry that only explains why no PDF entries are listed.
            if (!model.pdfAvailable) {
                add(TeddMenuEntry(
                    label = "PDF : sur l'ordinateur seulement",
                    onClick = {},
                    enabled = false,
                ))
            }
        }
        // Anchored to the end of the Box around the icon button; any dismissal resets exportOpen
        // so the button loses its selected look.
        TeddMenu(
            expanded = model.exportOpen,
            onDismiss = { model.exportOpen = false },
            entries = entries,
            width = 300.dp,
            alignEnd = true,
        )
    }
}


// ---- Header ----------------------------------------------------------------

/**
 * Screen header. Compact: a single row with the title, the tabs and the export menu.
 * Otherwise: a [TeddScreenHeader] whose subtitle depends on the selected tab.
 */
@Composable
private fun PortfolioHeader(model: PortfolioModel, compact: Boolean) {
    // Compact variant: everything fits on one row.
    if (compact) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title takes weight 1f, pushing the tabs and export menu to the end of the row.
            Text("Portfolio", style = TeddType.title1, color = TeddTokens.ink, modifier = Modifier.weight(1f))
            // Writing model.tab switches the content below, since both layouts branch on it.
            PortfolioTabs(model.tab, { model.tab = it })
            ExportMenu(model)
        }
    } else {
        // Wide variant: the tabs and export menu go into the header's actions slot through
        // portfolioHeaderContent.
        TeddScreenHeader(
            title = "Portfolio",
            subtitle = when (model.tab) {
                // The subtitle follows the selected tab.
                PortfolioTab.Recueil -> "Ce que tu sais faire, par famille, critère par critère, évalué par toi."
                PortfolioTab.Portfolio -> "Ce que tu as réalisé, raconté, et les compétences que ça démontre."
            },
            actions = { portfolioHeaderContent(model) },
        )
    }
}

// ---- Wrappers --------------------------------------------------------------

/** Expanded layout, hosted inside the settings drawer. */
@Composable
private fun PortfolioExpanded(model: PortfolioModel, onNavigate: (Section) -> Unit) {
    // The drawer state is created here and shared with both the host and the content, so the nav
    // rail's settings button opens the same drawer that wraps the layout.
    val settingsDrawerState = rememberSettingsDrawer()
    SettingsDrawerHost(settingsDrawerState, onNavigate) {
        PortfolioExpandedContent(model, onNavigate, settingsDrawerState)
    }
}

/** A 1dp full-height vertical rule. */
@Composable
private fun ColumnRule() {
    // Full-height 1dp divider drawn in the line colour.
    Box(Modifier.width(1.dp).fillMaxHeight().background(TeddTokens.line))
}



/**
 * Planche large — 2 volets de liste (familles, compétences) puis le détail de la compétence choisie.
 */
@Composable
private fun RecueilExpanded(model: PortfolioModel) {
    // Competences filtered by the selected family. A null family id is the state set by the rail's
    // "Toutes les compétences" entry.
    val visible = model.competencesOf(model.selectedFamilyId)
    // Used as a key below: changing the family filter changes the first visible competence and
    // re-triggers auto-selection.
    val firstId = visible.firstOrNull()?.id

    // Sélectionne la première compétence visible tant qu'aucune n'est choisie.
    LaunchedEffect(firstId, model.selectedCompetence == null) {
        // The effect reruns when the first visible id changes or the selection becomes null. It
        // writes only when nothing is selected, so a choice the user made is not overwritten.
        if (model.selectedCompetence == null) model.selectedCompetenceId = visible.firstOrNull()?.id
    }

    Row(Modifier.fillMaxSize()) {
        // Families pane. When collapsed it shows the family rail, whose expand callback reopens
        // the pane.
        TeddSidePane(
            FAMILIES_PANE,
            title = "les familles",
            collapsedContent = { expand -> model.RecueilFamilyRail(expand) },
        ) {
            RecueilFamiliesPane(model)
        }
        // Competences pane. When collapsed it shows a rail of the same visible competences
        // computed above.
        TeddSidePane(
            COMPETENCES_PANE,
            title = "la liste des compétences",
            collapsedContent = { expand -> RecueilExpandedPaneRail(visible, model, expand) },
        ) {
            RecueilExpandedColumn(model)
        }
        // Detail area: takes the remaining width, scrolls vertically, and caps its content at
        // 720dp wide.
        Box(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState())
                .padding(start = TeddSpace.s8, end = TeddSpace.s8, top = TeddSpace.s6, bottom = TeddSpace.s12),
        ) {
            Box(Modifier.widthIn(max = 720.dp)) {
                val c = model.selectedCompetence
                // With no selection, the hint is shown only if competences exist; with none at all
                // the area stays blank.
                if (c == null) {
                    if (model.competences.isNotEmpty()) {
                        TeddEmptyState(
                            title = "Choisis une compétence",
                            message = "Ses critères et les pièces qui la démontrent s'affichent ici.",
                            icon = "portfolio",
                        )
                    }
                } else {
                    // Expanded detail gets no back callback, since the list stays visible beside
                    // it.
                    CompetenceDetail(c, model, false)
                }
            }
        }
    }
}


// Expanded layout of the portfolio: the pieces side pane next to the detail area
// of the selected piece.
@Composable
private fun PiecesExpanded(model: PortfolioModel) {
    // Pieces the model currently lists. Their first id keys the auto-selection below, as in
    // RecueilExpanded.
    val visible = model.visiblePieces
    // Selects the first visible piece whenever nothing is selected.
    LaunchedEffect(visible.firstOrNull()?.id, model.selectedPiece == null) {
        // Fills the selection only when it is empty, so it reruns harmlessly whenever the first
        // visible piece changes.
        if (model.selectedPiece == null) {
            model.selectedPieceId = visible.firstOrNull()?.id
        }
    }
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        TeddSidePane(
            PIECES_PANE,
            title = "la liste des pièces",
            collapsedContent = { expand -> piecesExpandedRail(visible, model, expand) },
        ) {
            piecesExpandedColumn(model)
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(
                    start = TeddSpace.S8,
                    top = TeddSpace.S6,
                    end = TeddSpace.S8,
                    bottom = TeddSpace.S12,
                ),
        ) {
            Box(modifier = Modifier.widthIn(max = 720.dp)) {
                val selected = model.selectedPiece
                // Detail when a piece is selected, a hint when pieces exist but none is chosen,
                // and nothing when there are no pieces.
                when {
                    selected != null -> PieceDetail(selected, model, compact = false)
                    model.pieces.isNotEmpty() -> TeddEmptyState(
                        title = "Choisis une pièce",
                        description = "Son récit et les compétences qu'elle démontre s'affichent ici.",
                        icon = "cards",
                    )
                }
            }
        }
    }
}


// Compact layout of the portfolio screen: the header, the scrollable recueil or
// portfolio list or detail, the bottom navigation and the add button.
@Composable
private fun PortfolioCompact(model: PortfolioModel, onNavigate: (Section) -> Unit) {
    // Compact layout: the selection decides between list and detail. Each detail's back action
    // clears the selected id to return to the list.
    val competence = model.selectedCompetence
    val piece = model.selectedPiece
    // True when the current tab has an open item; it feeds the add button's visibility check.
    val inDetail = (model.tab == PortfolioTab.Recueil && competence != null) ||
        (model.tab == PortfolioTab.Portfolio && piece != null)
    Box(Modifier.fillMaxSize().background(TeddTokens.bg)) {
        Column(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxWidth().statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            ) { PortfolioHeader(model, compact = true) }

            // The 96dp bottom padding keeps the last rows scrollable above the floating add
            // button.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                when (model.tab) {
                    // Recueil tab: an open competence replaces the whole list; its back action
                    // sets the id to null.
                    PortfolioTab.Recueil -> if (competence != null) {
                        CompetenceDetail(competence, model, compact = true) {
                            model.selectedCompetenceId = null
                        }
                    } else {
                        // Chips and header are composed only when families exist. The list itself
                        // is composed in every case, and tapping a row opens that competence.
                        if (model.families.isNotEmpty()) FamilyChipsRow(model)
                        if (model.families.isNotEmpty()) CompetencesHeader(model, compact = true)
                        CompetencesList(model, compact = true) {
                            model.selectedCompetenceId = it.id
                        }
                    }
                    // Portfolio tab: same list/detail swap for pieces.
                    PortfolioTab.Portfolio -> if (piece != null) {
                        PieceDetail(piece, model, compact = true) { model.selectedPieceId = null }
                    } else {
                        if (model.pieces.isNotEmpty()) PiecesHeader(model, compact = true)
                        PiecesList(model, compact = true) { model.selectedPieceId = it.id }
                    }
                }
            }

            // Bottom navigation sits below the scrolling column and above the system navigation
            // bar.
            TeddBottomNav(Section.Portfolio, onNavigate, modifier = Modifier.navigationBarsPadding())
        }

        // Add button — hidden only while a portfolio piece is open.
        if (!(inDetail && model.tab != PortfolioTab.Recueil)) {
            // Remembered so the source survives recompositions. With indication null the add
            // button shows no press feedback.
            val src = remember { MutableInteractionSource() }
            Box(
                Modifier.align(Alignment.BottomEnd).navigationBarsPadding()
                    .padding(end = 16.dp, bottom = 88.dp).size(56.dp).clip(CircleShape)
                    .background(TeddTokens.action, CircleShape)
                    .clickable(interactionSource = src, indication = null) {
                        // Chooses what the add button creates. On Recueil with a competence open
                        // it adds a criterion to that competence; with no families it adds a
                        // family. Otherwise it adds a competence to the selected family, or to the
                        // first family if none is selected. For example, families [A, B] with no
                        // selection give Competence(null, A.id). first() is reached only after the
                        // empty case is handled. Portfolio adds a piece.
                        model.editor = when (model.tab) {
                            PortfolioTab.Recueil -> when {
                                competence != null -> PortfolioEditor.Criterion(null, competence.id)
                                model.families.isEmpty() -> PortfolioEditor.Family(null)
                                else -> PortfolioEditor.Competence(null, model.selectedFamilyId ?: model.families.first().id)
                            }
                            PortfolioTab.Portfolio -> PortfolioEditor.Piece(null)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) { TeddIcon(name = "plus", size = 22.dp, color = TeddTokens.onAction, strokeWidth = 2.4.dp) }
        }
        // Zero-height spacer; it adds no visible space.
        Spacer(Modifier.height(0.dp))
    }
}


/**
 * Matches the shape of onNavigate and does nothing with the section.
 */
private fun ignoreNavigation(
  section: Section,
) {}

/**
 * Provides the compact flag as LocalUseFullScreenForm so forms composed below can take the full
 * screen on compact windows.
 */
@Composable
private fun PortfolioScreenContent(
  model: PortfolioModel,
  onNavigate: (Section) -> Unit,
  wc: WindowClass,
) {
  // Forms take the full screen on compact windows.
  CompositionLocalProvider(
    LocalUseFullScreenForm provides (wc == WindowClass.Compact),
  ) {
    // The layout and snackbar share one Box so the snackbar can be aligned over the content.
    Box(Modifier.fillMaxSize()) {
      if (wc == WindowClass.Compact) PortfolioCompact(model, onNavigate)
      else PortfolioExpanded(model, onNavigate)
      // 96dp in compact lifts the snackbar to the same height the list reserves at its bottom for
      // the add button; 24dp otherwise.
      val addFabBottomPadding = if (wc == WindowClass.Compact) 96.dp else 24.dp
      TeddSnackbarHost(model.snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = addFabBottomPadding))
    }
    // Composed inside the provider so dialogs see the same full-screen-form flag as the layouts.
    PortfolioDialogs(model)
  }
}

/**
 * Forwards to PortfolioScreen; a null tab falls back to Recueil.
 */
@Composable
private fun recomposePortfolioScreen(
  repos: TeddRepositories,
  onNavigate: (Section) -> Unit,
  modifier: Modifier,
  initialTab: PortfolioTab?,
) {
  PortfolioScreen(repos, onNavigate, modifier, initialTab = initialTab ?: PortfolioTab.Recueil)
}

/**
 * Stores the slugified input rather than the raw text, so the address field holds the slug form of
 * whatever was typed.
 */
private fun updateSlug(
  slugState: MutableState<String>,
  value: String,
) {
  slugState.value = slugify(value)
}


// Content of the publish-piece dialog card: the piece title, the publish or
// mark-as-published choices, the site address field and the related buttons.
@Composable
private fun ColumnScope.PublishPieceCardContent(
    piece: Portfolio_piece,
    supra: Boolean,
    slugState: MutableState<String>,
    model: PortfolioModel,
    langState: MutableState<String>
) {
    // Two variants: with a supra session the card publishes to the site; without one it only
    // offers to mark the piece as published.
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s4)) {
        Text(piece.title, color = TeddTokens.ink, style = TeddType.bodyStrong)
        // Publishing branch: explanation, language choice, address field, path preview, error and
        // buttons.
        if (supra) {
            Text(
                "Le site reçoit une copie figée de la pièce, images comprises. Modifier la pièce ensuite ne change rien au site tant que tu ne la republies pas.",
                color = TeddTokens.inkMuted,
                style = TeddType.caption,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
                verticalAlignment = Alignment.Top,
            ) {
                // Both chips read the same state, which holds "fr" or "en", so at most one is
                // selected at a time.
                TeddFilterChip(
                    label = "Français",
                    selected = pieceDialogLang(langState) == "fr",
                    onClick = { setPieceDialogLang(langState, "fr") },
                )
                TeddFilterChip(
                    label = "English",
                    selected = pieceDialogLang(langState) == "en",
                    onClick = { setPieceDialogLang(langState, "en") },
                )
            }
            // Each keystroke passes through onPieceDialogSlugChanged, which slugifies the value
            // before storing it.
            TeddField(
                label = "Adresse sur le site",
                value = pieceDialogSlug(slugState),
                onValueChange = { onPieceDialogSlugChanged(slugState, it) },
                placeholder = "mon-projet",
            )
            // The preview is shown only for a non-empty slug. With language "en" it reads
            // "/en/portfolio/" followed by the slug passed once more through slugify.
            if (pieceDialogSlug(slugState).isNotEmpty()) {
                val path = "/${pieceDialogLang(langState)}/portfolio/${slugify(pieceDialogSlug(slugState))}"
                Text(path, color = TeddTokens.inkMuted, style = TeddType.caption)
            }
            // An error reported by the model is shown under the preview until the model clears it.
            val publishError = model.publishError
            if (publishError != null) {
                Text(publishError, color = TeddTokens.danger, style = TeddType.caption)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
                verticalAlignment = Alignment.Top,
            ) {
                // Disabled while a publish runs or the slug is empty. It sends the chosen language
                // and the slugified slug, and its label switches to "Publication…" while busy.
                TeddButton(
                    text = if (model.publishBusy) "Publication…" else "Publier",
                    onClick = {
                        model.publishOnSite(piece, pieceDialogLang(langState), slugify(pieceDialogSlug(slugState)))
                    },
                    kind = TeddButtonKind.Publish,
                    enabled = !model.publishBusy && pieceDialogSlug(slugState).isNotEmpty(),
                )
                // Closes the dialog by clearing publishing; disabled while busy, matching the
                // dialog's dismissal rule.
                TeddButton(text = "Annuler", onClick = { model.publishing = null }, kind = TeddButtonKind.Ghost, enabled = !model.publishBusy)
            }
        } else {
            // Without a supra session only local marking is available, as the text explains.
            Text(
                "Publier sur le site demande d'être connecté au serveur avec le compte qui tient le site (Réglages). Ici, tu peux seulement marquer la pièce comme publiée.",
                color = TeddTokens.inkMuted,
                style = TeddType.caption,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
                verticalAlignment = Alignment.Top,
            ) {
                // Asks the model to mark the piece as published.
                TeddButton(
                    text = "Marquer comme publiée",
                    onClick = { model.markPublished(piece, true) },
                )
                TeddButton(text = "Annuler", onClick = { model.publishing = null }, kind = TeddButtonKind.Ghost)
            }
        }
    }
}


/**
 * Wide Portfolio layout: the nav rail beside a column holding the header,
 * a one-pixel divider and the content of the selected tab.
 */
@Composable
private fun PortfolioExpandedContent(
    model: PortfolioModel,
    onNavigate: (Section) -> Unit,
    drawer: SettingsDrawerState,
) {
    // Nav rail on the left; the header, divider and tab content share the remaining width.
    Row(
        Modifier
            .fillMaxSize()
            .background(TeddTokens.bg),
        verticalAlignment = Alignment.Top,
    ) {
        // remember(drawer) keeps the bound open reference stable while the drawer state stays the
        // same.
        TeddNavRail(
            Section.Portfolio,
            onNavigate,
            onSettings = remember(drawer) { drawer::open },
        )
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = TeddSpace.S8,
                        top = TeddSpace.S6,
                        end = TeddSpace.S8,
                        bottom = TeddSpace.S5,
                    ),
            ) {
                PortfolioHeader(model, compact = false)
            }
            // 1dp horizontal divider between header and content.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(TeddTokens.line),
            )
            // The tab picks the expanded layout: competences for Recueil, pieces for Portfolio.
            when (model.tab) {
                PortfolioTab.Recueil -> RecueilExpanded(model)
                PortfolioTab.Portfolio -> PiecesExpanded(model)
            }
        }
    }
}


/**
 * Selects the given competence by id.
 */
private fun PortfolioModel.selectCompetenceFromRecueil(competence: Competence) {
    selectedCompetenceId = competence.id
}

/**
 * Collapsed family rail: one "all" entry followed by one entry per family.
 */
@Composable
private fun PortfolioModel.RecueilFamilyRail(expand: () -> Unit) {
    // Family colours are hex strings. A value like "#3366CC" has its '#' trimmed, "FF" prepended
    // for full opacity, and is parsed as "FF3366CC" in base 16. A string that does not parse
    // yields null, and that item gets no colour.
    val familyItems = families.map { family ->
        val color = runCatching {
            // Prepend an opaque alpha channel to the hex color; an unparsable color gives null.
            Color(("FF" + family.color.trimStart('#')).toLong(16))
        }.getOrNull()
        PaneRailItem(
            key = family.id,
            label = family.name,
            icon = family.icon,
            selected = selectedFamilyId == family.id,
            color = color,
            onClick = { selectedFamilyId = family.id },
        )
    }
    // The "all" entry is selected when selectedFamilyId is null, and clicking it clears the family
    // filter.
    TeddPaneRail(
        expand = expand,
        items = listOf(
            PaneRailItem(
                key = "all",
                label = "Toutes les compétences",
                icon = "list",
                selected = selectedFamilyId == null,
                onClick = { selectedFamilyId = null },
            ),
        ) + familyItems,
        title = "les familles",
    )
}

@Composable
private fun RecueilFamiliesPane(model: PortfolioModel) {
    // Scrollable list of families; the rows themselves come from FamiliesColumn.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        FamiliesColumn(model)
    }
}


@Composable
private fun RecueilExpandedPaneRail(
    visible: List<Competence>,
    model: PortfolioModel,
    expand: () -> Unit,
) {
    // One rail item per visible competence, selected when its id matches the model's selected id.
    TeddPaneRail(
        expand = expand,
        items =
            visible.map { c ->
                val selected = model.selectedCompetenceId == c.id
                // Remembered per model and competence so each item keeps a stable click lambda
                // across recompositions.
                val onClickItem =
                    remember(model, c) {
                        {
                            model.selectedCompetenceId = c.id
                        }
                    }
                PaneRailItem(c.id, c.name, "target", selected, onClick = onClickItem)
            },
        title = "la liste des compétences",
    )
}

/** Colonne déployée du bloc « recueil » : la liste des compétences. */
@Composable
private fun RecueilExpandedColumn(model: PortfolioModel) {
    // Expanded competences pane: header, a small gap, then the scrollable list.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s1),
        horizontalAlignment = Alignment.Start,
    ) {
        CompetencesHeader(model, compact = false)
        Spacer(Modifier.height(TeddSpace.s2))
        CompetencesList(
            model,
            compact = false,
            onOpen = remember(model) { { competence: Competence -> model.selectCompetenceFromRecueil(competence) } },
        )
    }
}

/** Sélection d'une pièce du tableau : la pièce est retenue dans [PortfolioModel]. */
private fun recueilExpandedSelectPiece(
    model: PortfolioModel,
    piece: Portfolio_piece,
) {
    // Selecting here drives the pieces detail area, which reads model.selectedPiece.
    model.selectedPieceId = piece.id
}


@Composable
private fun piecesExpandedRail(
    visible: List<Portfolio_piece>,
    model: PortfolioModel,
    expand: () -> Unit,
) {
    // One rail item per visible piece, each with a click lambda remembered per model and piece,
    // selected when its id matches.
    val items =
        visible.map { piece ->
            val onClick = remember(model, piece) { { model.selectedPieceId = piece.id } }
            PaneRailItem(
                key = piece.id,
                label = piece.title,
                icon = "portfolio",
                selected = model.selectedPieceId == piece.id,
                onClick = onClick,
            )
        }
    TeddPaneRail(expand, items, "la liste des pièces")
}

@Composable
private fun piecesExpandedColumn(model: PortfolioModel) {
    // Expanded pieces pane: header, a small gap, then the scrollable list.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s1),
        horizontalAlignment = Alignment.Start,
    ) {
        PiecesHeader(model, false)
        Spacer(Modifier.height(TeddSpace.s2))
        // Stable click handler that selects the tapped piece in the model.
        val onPieceClick = remember(model) { { p: Portfolio_piece -> recueilExpandedSelectPiece(model, p) } }
        PiecesList(model, false, onPieceClick)
    }
}

/**
 * Selects the given competence by id.
 */
private fun portfolioCompactSelectCompetence(model: PortfolioModel, competence: Competence) {
    model.selectedCompetenceId = competence.id
}

/**
 * Selects the given piece by id.
 */
private fun portfolioCompactSelectPiece(model: PortfolioModel, piece: Portfolio_piece) {
    model.selectedPieceId = piece.id
}


// This file shows part of the PortfolioScreen.kt top-level code: the publish card, the tab
// selection callback, and the export menu and header pieces.
// Used here, declared in other parts:
//   @Composable fun ExportMenu(model: PortfolioModel)
//   @Composable fun PortfolioTabs(tab: PortfolioTab, onChange: (PortfolioTab) -> Unit, modifier: Modifier = Modifier)
//   @Composable fun ColumnScope.publishPieceDialogContent(p: Portfolio_piece, supra: Boolean, slugState: MutableState<String>, model: PortfolioModel, langState: MutableState<String>)
@Composable
internal fun publishPieceDialogCard(
    p: Portfolio_piece,
    supra: Boolean,
    slugState: MutableState<String>,
    model: PortfolioModel,
    langState: MutableState<String>,
) {
    // Card capped at 520dp wide; the publishing or marking content goes inside it.
    TeddCard(
        modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth(),
        title = "Publier sur le site",
        icon = "globe",
        padding = PaddingValues(TeddSpace.S5),
        content = {
            PublishPieceCardContent(p, supra, slugState, model, langState)
        },
    )
}

// Maps the selected option name back to its tab.
private fun portfolioTabsOnChange(onChange: (PortfolioTab) -> Unit): (String) -> Unit =
    { onChange(PortfolioTab.valueOf(it)) }

/**
 * The icon is tinted subtler while an export is in progress and muted otherwise.
 */
@Composable
private fun exportMenuIcon(model: PortfolioModel) {
    TeddIcon(
        "print",
        size = 15.dp,
        tint = if (model.exporting) TeddTokens.inkSubtle else TeddTokens.inkMuted,
    )
}

/**
 * Two-way binding between the checkbox and model.exportDrafts.
 */
@Composable
private fun exportDraftsCheckbox(model: PortfolioModel) {
    TeddCheckbox(model.exportDrafts, { model.exportDrafts = it })
}

// Puts the exported text on the clipboard.
private fun copyExportToClipboard(clipboard: ClipboardManager): (String) -> Unit =
    { clipboard.setText(AnnotatedString(it)) }

// Receives the exported text and does nothing with it.
private fun ignoreExport(): (String) -> Unit = { _ -> }

/**
 * Actions of the wide header: tab chips, then the export menu.
 */
@Composable
private fun RowScope.portfolioHeaderContent(model: PortfolioModel) {
    // The current tab, which decides the selected chip.
    val status = model.tab
    PortfolioTabs(tab = status, onChange = { model.tab = it })
    ExportMenu(model = model)
}

// The publish dialog's language and address, held in the dialog's states.
private fun pieceDialogLang(langState: MutableState<String>): String = langState.value

/**
 * Changing the language also changes the preview path, which is built from this state.
 */
private fun setPieceDialogLang(langState: MutableState<String>, lang: String) {
    langState.value = lang
}

/**
 * Current slug as typed, already slugified by onPieceDialogSlugChanged.
 */
private fun pieceDialogSlug(slugState: MutableState<String>): String = slugState.value

/**
 * Routes field edits through updateSlug so the stored slug is normalised.
 */
private fun onPieceDialogSlugChanged(slugState: MutableState<String>, value: String) = updateSlug(slugState, value)
