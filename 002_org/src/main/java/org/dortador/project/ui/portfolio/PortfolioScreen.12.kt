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
private fun RecueilExpandedPaneRail(
    visible: List<Competence>,
    model: PortfolioModel,
    expand: () -> Unit,
) {
    TeddPaneRail(
        onExpand = expand,
        items =
            visible.map { c ->
                val selected = model.selectedCompetenceId == c.id
                // Keyed on model and competence so each item keeps the same click lambda across
                // recompositions and captures its own id; without the competence key an item could
                // select another competence.
                val onClickItem =
                    remember(model, c) {
                        {
                            model.selectedCompetenceId = c.id
                        }
                    }
                PaneRailItem(c.id, c.name, "target", selected, onClick = onClickItem)
            },
        label = "la liste des compétences",
    )
}

/** Colonne déployée du bloc « recueil » : la liste des compétences. */
@Composable
private fun RecueilExpandedColumn(model: PortfolioModel) {
    // The scroll covers the whole column, so the header scrolls away with the list.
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
        // The list's own selection is off, so taps go only through onRequestSelect, remembered per
        // model so the callback stays stable.
        CompetencesList(
            model,
            selectionEnabled = false,
            onRequestSelect = remember(model) { { competence: Competence -> recueilExpandedCompetenceSelected(model, competence) } },
        )
    }
}

/** Sélection d'une pièce du tableau : la pièce est retenue dans [PortfolioModel]. */
private fun recueilExpandedSelectPiece(
    model: PortfolioModel,
    piece: Portfolio_piece,
) {
    // Only the id is stored, not the piece itself.
    model.selectedPieceId = piece.id
}
