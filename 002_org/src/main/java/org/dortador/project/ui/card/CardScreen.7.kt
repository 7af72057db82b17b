package org.dortador.project.ui.card

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.card.BusinessCard
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Content of the card preview: a prompt when the card is empty, otherwise the
// compact stacked layout or the wide side-by-side layout.
@Composable
private fun cardPreviewContent(
    card: BusinessCard,
    compact: Boolean,
    qr: Array<BooleanArray>,
    teddCard: ColumnScope,
) {
    if (card.isEmpty) {
        Text("Ta carte est vide", style = TeddType.title2, color = TeddTokens.ink)
        Text(
            "Remplis au moins ton nom : la carte et son code QR apparaissent ici.",
            style = TeddType.body,
            color = TeddTokens.inkMuted,
            modifier = Modifier.padding(top = TeddSpace.s1),
        )
        // An empty card shows only this prompt and returns early, so the QR matrix is never drawn
        // for it.
        return
    }
    if (compact) {
        // Compact : texte au-dessus, QR centré en dessous.
        Column(
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s5),
            horizontalAlignment = Alignment.Start,
        ) {
            cardPreviewIdentity(card)
            // La bordure suit le thème : `TeddTokens.line`.
            Box(Modifier.fillMaxWidth().height(1.dp).background(TeddTokens.line))
            cardPreviewContacts(card)
            // The full-width box overrides the column's Start alignment so the code is centred
            // horizontally.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                cardPreviewCode(qr, 200.dp)
            }
        }
    } else {
        // Large : texte à gauche, QR à droite.
        Row(
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s6),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column whatever width remains after the QR code and the
            // spacing, so long text wraps instead of pushing the code out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(TeddSpace.s5),
                horizontalAlignment = Alignment.Start,
            ) {
                cardPreviewIdentity(card)
                Box(Modifier.fillMaxWidth().height(1.dp).background(TeddTokens.line))
                cardPreviewContacts(card)
            }
            // The code sits outside the weighted column and keeps a fixed 176.dp width.
            cardPreviewCode(qr, 176.dp)
        }
    }
}
