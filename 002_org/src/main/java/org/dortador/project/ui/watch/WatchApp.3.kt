package org.dortador.project.ui.watch

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import org.dortador.project.card.BusinessCard
import org.dortador.project.card.QrCode
import org.dortador.project.ui.LocalAppSettings
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Shows the business card's QR code, or a hint when the card is empty or too long.
@Composable
private fun CardPage(inset: Dp) {
    val settings = LocalAppSettings.current
    // Decoding reruns only when the bio text changes, not on every recomposition.
    val card = remember(settings.bio) { BusinessCard.decode(settings.bio) }
    val qr = remember(card) {
        // An empty card skips encoding, so a null here with a non-empty card can only come from
        // encode and is shown below as too long.
        if (card.isEmpty()) null else QrCode.encode(card.toVCard())
    }
    Box(
        modifier = Modifier.fillMaxSize().padding(inset * 0.9f),
        contentAlignment = Alignment.Center,
    ) {
        if (qr == null) {
            Text(
                if (card.isEmpty()) "Remplis ta carte de visite sur le téléphone : son code apparaîtra ici."
                else "La carte est trop longue pour un code QR.",
                color = TeddTokens.inkMuted, style = TeddType.caption, textAlign = TextAlign.Center,
            )
        } else {
            // The code is drawn on a white background whatever the theme, so its dark modules keep
            // contrast.
            Canvas(
                Modifier.fillMaxSize()
                    .background(Color.White, RoundedCornerShape(TeddTokens.rSm)),
            ) {
                drawCardQr(qr, this)
            }
        }
    }
}
