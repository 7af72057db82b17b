package org.dortador.project.ui.card

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.dortador.project.card.BusinessCard
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Contact lines of the card preview, one per field and one per extra link.
@Composable
private fun CardPreviewContent(card: BusinessCard) {
    Column(
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        // Lines always appear in this order: phone, email, website, location.
        ContactLine("phone", card.phone)
        ContactLine("mail", card.email)
        ContactLine("globe", card.website)
        ContactLine("pin", card.location)
        // Extra links follow the four fixed fields, in list order; an empty list adds no lines.
        card.linkList.forEach { ContactLine("link", it) }
    }
}

// QR code with its caption, or a notice when the card does not fit in a QR code.
@Composable
private fun CardPreviewQrContent(
    qr: Array<BooleanArray>?,
    side: Dp,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (qr != null) {
            QrImage(modules = qr, side = side)
            Text("Scanne pour m'ajouter à tes contacts", color = TeddTokens.inkSubtle, style = TeddType.caption)
        } else {
            // Pinning the width to the QR side makes the notice wrap within the space the code
            // would have taken, so the column does not widen to fit the sentence.
            Text(
                text = "La carte est trop longue pour un code QR. Raccourcis un champ.",
                color = TeddTokens.inkMuted,
                style = TeddType.caption,
                modifier = Modifier.width(side),
            )
        }
    }
}
