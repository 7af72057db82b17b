package org.dortador.project.ui.portfolio

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.valriza.db.Portfolio_piece
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Lists the visible pieces; falls back to the empty state when the portfolio has none,
// or to a short notice when the current filter matches nothing.
@Composable fun PiecesList(model: PortfolioModel, compact: Boolean, onOpen: (Portfolio_piece) -> Unit) {
    val shown = model.visiblePieces
    // Checked before the filtered list, so an empty portfolio gets the empty state rather than the
    // no-match notice.
    if (model.pieces.isEmpty()) { PortfolioEmpty(model); return }
    if (shown.isEmpty()) {
        Text("Aucune pièce ne correspond.", color = TeddTokens.inkMuted, style = TeddType.caption, modifier = Modifier.padding(TeddSpace.s2))
        return
    }
    // Compact mode draws cards and never marks a piece selected. The click lambda is remembered
    // per piece and callback, so recomposition reuses it.
    shown.forEach { p ->
        PieceCard(
            p = p, model = model, selected = !compact && p.id == model.selectedPieceId, card = compact,
            onClick = remember(onOpen, p) { { onOpen(p) } },
        )
    }
}


/**
 * Reached from PiecesList only when the portfolio has no pieces, whatever the filter.
 */
@Composable fun PortfolioEmpty(model: PortfolioModel) {
    TeddEmptyState(
        title = "Un portfolio vide",
        body = "Une pièce raconte une réalisation : le contexte, ce que tu as fait, ce que ça a produit, et les compétences que ça démontre. Brouillon d'abord, publiée quand elle est prête.",
        icon = "cards", actionLabel = "Écrire une pièce",
        onAction = remember(model) { { model.editor = PortfolioEditor.Piece(null) } },
    )
}
