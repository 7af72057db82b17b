package org.dortador.project.ui.portfolio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTab
import org.dortador.project.ui.TeddTabs
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * Tab ids are PieceFilter entry names and are read back with valueOf, so they must stay the names
 * and not the labels, or valueOf throws.
 */
@Composable
fun PiecesHeader(model: PortfolioModel, compact: Boolean) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s3),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) takes the spare width and pushes the button to the row's end.
            Column(Modifier.weight(1f).padding(start = if (compact) 0.dp else TeddSpace.s2)) {
                Text("Pièces", style = TeddType.BodyStrong, color = TeddTokens.Ink)
                // The "s" is added only above one, so 0 and 1 stay singular: 5 pieces with 1
                // published gives "5 · 1 publiée", with 2 gives "5 · 2 publiées".
                Text(
                    "${model.pieces.size} · ${model.publishedCount} publiée${if (model.publishedCount > 1) "s" else ""}",
                    style = TeddType.MonoSm.copy(fontSize = 11.sp),
                    color = TeddTokens.InkMuted,
                )
            }
            // In compact mode the label is empty, leaving just the plus icon.
            TeddButton(
                label = if (compact) "" else "Nouvelle pièce",
                onClick = { model.editor = PortfolioEditor.Piece(null) },
                kind = TeddButtonKind.Secondary,
                size = TeddButtonSize.Sm,
                icon = "plus",
            )
        }
        // Tabs
        TeddTabs(
            tabs = PieceFilter.entries.map { TeddTab(it.name, it.label) },
            selected = model.pieceFilter.name,
            onSelect = { id -> model.pieceFilter = PieceFilter.valueOf(id) },
        )
        // The search field only shows once there are more than four pieces
        if (model.pieces.size > 4) {
            TeddField(
                label = "Recherche",
                value = model.search,
                onValueChange = { model.search = it },
                placeholder = "Titre, contexte, récit…",
            )
        }
    }
}
