package org.dortador.project.ui.portfolio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.valriza.db.Competence
import com.valriza.db.Portfolio_piece
import org.dortador.project.ui.PaneRailItem
import org.dortador.project.ui.TeddPaneRail
import org.dortador.project.ui.TeddSpace

@Composable
private fun piecesExpandedRail(
    visible: List<Portfolio_piece>,
    model: PortfolioModel,
    expand: () -> Unit,
) {
    val items =
        visible.map { piece ->
            val onClick = remember(model, piece) { { model.selectedPieceId = piece.id } }
            PaneRailItem(
                key = piece.id,
                label = piece.title,
                icon = "portfolio",
                isActive = model.selectedPieceId == piece.id,
                onClick = onClick,
            )
        }
    TeddPaneRail(expand, items, "la liste des pièces")
}

@Composable
private fun piecesExpandedColumn(model: PortfolioModel) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s1),
        horizontalAlignment = Alignment.Start,
    ) {
        PiecesHeader(model, false)
        Spacer(Modifier.height(TeddSpace.s2))
        // Remembered per model so PiecesList receives the same callback instance on every
        // recomposition.
        val onPieceClick = remember(model) { { p: Portfolio_piece -> piecesExpandedPieceClick(model, p) } }
        PiecesList(model, false, onPieceClick)
    }
}

private fun portfolioCompactSelectCompetence(model: PortfolioModel, competence: Competence) {
    model.selectedCompetenceId = competence.id
}

private fun portfolioCompactSelectPiece(model: PortfolioModel, piece: Portfolio_piece) {
    model.selectedPieceId = piece.id
}
