package org.dortador.project.ui.portfolio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddSidePane
import org.dortador.project.ui.TeddSpace

// Expanded layout of the portfolio: the pieces side pane next to the detail area
// of the selected piece.
@Composable
private fun PiecesExpanded(model: PortfolioModel) {
    val visible = model.visiblePieces
    // Selects the first visible piece whenever nothing is selected.
    LaunchedEffect(visible.firstOrNull()?.id, model.selectedPiece == null) {
        // The effect also restarts when the first visible id changes, so this re-check keeps a
        // piece the user already picked instead of replacing it.
        if (model.selectedPiece == null) {
            // An empty visible list sets the id to null, leaving nothing selected.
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
            collapsedSideLabel = "la liste des pièces",
            header = { expand -> PieceListHeader(visible, model, expand) },
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                PortfolioFilterBar(model)
                PieceGridContent(model)
            }
        }
        // Weight 1 gives the detail area whatever width the side pane leaves.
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
            // Caps the detail at 720dp so wide windows keep a readable line length.
            Box(modifier = Modifier.widthIn(max = 720.dp)) {
                val selected = model.selectedPiece
                when {
                    selected != null -> PieceDetail(selected, model, compact = false)
                    // This tests all pieces, not only the visible ones. If a filter hides every
                    // piece, the prompt still shows. With no pieces at all, the area stays blank.
                    model.pieces.isNotEmpty() -> TeddEmptyState(
                        title = "Choisis une pièce",
                        description = "Son récit et les compétences qu'elle démontre s'affichent ici.",
                        illustration = "cards",
                    )
                }
            }
        }
    }
}
