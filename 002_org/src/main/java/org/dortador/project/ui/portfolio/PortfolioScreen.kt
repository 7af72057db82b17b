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

/** Default pane specs. */
private val FAMILIES_PANE = PaneSpec("portfolio.families", secondaryW = 232.dp, secondaryMin = 180.dp, secondaryMax = 360.dp, compactSheetW = 140.dp)
private val COMPETENCES_PANE = PaneSpec("portfolio.competences", secondaryW = 320.dp, secondaryMin = 240.dp, secondaryMax = 520.dp)
private val PIECES_PANE = PaneSpec("portfolio.pieces", secondaryW = 340.dp, secondaryMin = 260.dp, secondaryMax = 560.dp)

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
  remember(model) { model.tab = initialTab }
  // Reassigned on every recomposition so the model follows the current server session rather than
  // the one seen at first composition.
  model.session = LocalServerSession.current
  rememberPortfolioImageLoader()
  WithWindowClass(modifier.fillMaxSize()) { wc -> PortfolioScreenContent(model, onNavigate, wc) }
}

@Suppress("FunctionNaming")
@Composable
private fun PublishPieceDialog(p: Portfolio_piece, model: PortfolioModel) {
  val isSupra = model.session?.isSupra() == true
  // Keyed on the piece id: another piece resets the language to "fr" and the slug to its title's
  // slug, while edits to the same piece survive recomposition.
  val langState = remember(p.id) { mutableStateOf("fr") }
  val slugState = remember(p.id) { mutableStateOf(slugify(p.title)) }

  // Dismissal is ignored while a publish is in progress.
  Dialog(onDismissRequest = { if (!model.publishBusy) model.publishing = null }) {
    PublishPieceDialogContent(p, isSupra, slugState, model, langState)
  }
}
