package org.dortador.project.ui.portfolio

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav

// Compact layout of the portfolio screen: the header, the scrollable recueil or
// portfolio list or detail, the bottom navigation and the add button.
@Composable
private fun PortfolioCompact(model: PortfolioModel, onNavigate: (Section) -> Unit) {
    // Read the selections into locals once so the null checks below smart-cast them; properties on
    // model could not be smart-cast.
    val competence = model.selectedCompetence
    val piece = model.selectedPiece
    // True only when the open tab has its own selection; a selection kept on the other tab does
    // not count.
    val inDetail = (model.tab == PortfolioTab.Recueil && competence != null) ||
        (model.tab == PortfolioTab.Portfolio && piece != null)
    // A Box, so the add button can float over the column instead of taking space in it.
    Box(Modifier.fillMaxSize().background(TeddTokens.bg)) {
        Column(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxWidth().statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            ) { PortfolioHeader(model, compact = true) }

            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                when (model.tab) {
                    PortfolioTab.Recueil -> if (competence != null) {
                        CompetenceDetail(competence, model, compact = true) {
                            // Clearing the id is the back action and returns to the list.
                            model.selectedCompetenceId = null
                        }
                    } else {
                        // The chips and header need at least one family; the list is still drawn
                        // when there are none.
                        if (model.families.isNotEmpty()) FamilyChipsRow(model)
                        if (model.families.isNotEmpty()) CompetencesHeader(model, compact = true)
                        CompetencesList(model, compact = true) {
                            model.selectedCompetenceId = it.id
                        }
                    }
                    PortfolioTab.Portfolio -> if (piece != null) {
                        PieceDetail(piece, model, compact = true) { model.selectedPieceId = null }
                    } else {
                        if (model.pieces.isNotEmpty()) PiecesHeader(model, compact = true)
                        PiecesList(model, compact = true) { model.selectedPieceId = it.id }
                    }
                }
            }

            TeddBottomNav(Section.Portfolio, onNavigate, modifier = Modifier.navigationBarsPadding())
        }

        // Add button — hidden only while a portfolio piece is open.
        if (!(inDetail && model.tab != PortfolioTab.Recueil)) {
            // The indication is null, so a tap draws no ripple on the round button.
            val src = remember { MutableInteractionSource() }
            Box(
                Modifier.align(Alignment.BottomEnd).navigationBarsPadding()
                    .padding(end = 16.dp, bottom = 88.dp).size(56.dp).clip(CircleShape)
                    .background(TeddTokens.action, CircleShape)
                    .clickable(interactionSource = src, indication = null) {
                        model.editor = when (model.tab) {
                            PortfolioTab.Recueil -> when {
                                // With a competence open, the add button adds a criterion to it.
                                // With no families yet, it creates a family first. Otherwise it
                                // adds a competence to the selected family, or to the first
                                // family. first() is reached only when families is non-empty.
                                competence != null -> PortfolioEditor.Criterion(null, competence.id)
                                model.families.isEmpty() -> PortfolioEditor.Family(null)
                                else -> PortfolioEditor.Competence(null, model.selectedFamilyId ?: model.families.first().id)
                            }
                            PortfolioTab.Portfolio -> PortfolioEditor.Piece(null)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) { TeddIcon(name = "plus", sizeDp = 22.dp, color = TeddTokens.onAction, strokeWidth = 2.4.dp) }
        }
        Spacer(Modifier.height(0.dp))
    }
}
