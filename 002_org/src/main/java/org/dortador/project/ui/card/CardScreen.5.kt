package org.dortador.project.ui.card

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.card.BusinessCard
import org.dortador.project.ui.TeddFitText
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav
import org.dortador.project.ui.settings.SettingsDrawerHost
import org.dortador.project.ui.settings.SettingsDrawerState

/** Mise en page de l'écran carte selon la classe de fenêtre. */
@Composable
private fun CardScreenLayout(
    drawer: SettingsDrawerState,
    onNavigate: (Section) -> Unit,
    body: @Composable (contentFiller: Modifier, compact: Boolean) -> Unit,
    wc: WindowClass,
) {
    when (wc) {
        WindowClass.Compact ->
            // Téléphone : colonne simple, nav en bas.
            Column(
                Modifier
                    .fillMaxSize()
                    .background(TeddTokens.bg)
                    .statusBarsPadding(),
            ) {
                // Weight 1 gives the body all height left after the nav, keeping the nav at the
                // bottom.
                body(Modifier.weight(1f).fillMaxWidth(), true)
                TeddBottomNav(Section.Card, onNavigate, modifier = Modifier.navigationBarsPadding())
            }

        else ->
            // Large : le contenu est placé dans l'hôte du tiroir des réglages.
            SettingsDrawerHost(drawer, onNavigate) {
                CardScreenDrawerContent(
                    onNavigate = onNavigate,
                    drawer = drawer,
                    body = body,
                )
            }
    }
}

/**
 * Enregistre le contenu dans [picture], entouré d'une marge de 16dp peinte de
 * [backdrop], puis dessine le contenu normalement.
 */
internal fun Modifier.cardPreviewDrawing(
    picture: GraphicsLayer,
    backdrop: Color,
): Modifier = drawWithContent {
    val fringePx = 16.dp.toPx()
    // The layer adds the margin on both sides: at density 2, 16dp is 32px, so 300×200 px of
    // content gives a 364×264 layer. Fractions are truncated.
    val w = (size.width + 2 * fringePx).toInt()
    val h = (size.height + 2 * fringePx).toInt()
    // La marge est peinte du fond opaque avant le contenu.
    picture.record(size = IntSize(w, h)) {
        // Fills the whole layer, margin included, before the content is drawn over it.
        drawRect(backdrop)
        // Décale le contenu de la marge.
        drawContext.transform.translate(fringePx, fringePx)
        try {
            this@drawWithContent.drawContent()
        } finally {
            // Undo the shift even if drawing throws, so the recording canvas is not left offset.
            drawContext.transform.translate(-fringePx, -fringePx)
        }
    }
    // Recording only fills the layer; this second pass is what puts the content on screen.
    drawContent()
}

/** Nom, titre et accroche de la carte dans l'aperçu. */
@Composable
private fun CardPreviewContent(card: BusinessCard) {
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
        // A name of only whitespace shows the fallback.
        val name = card.name.trim().ifEmpty { "Sans nom" }
        TeddFitText(
            text = name,
            style = TeddType.title1,
            minSp = 18.sp,
            maxLines = 2,
        )
        // The headline is shown as is whenever non-empty. The tagline needs a non-whitespace
        // character and is trimmed.
        if (card.headline.isNotEmpty()) {
            Text(card.headline, style = TeddType.bodyStrong, color = TeddTokens.inkMuted)
        }
        if (card.tagline.isNotBlank()) {
            Text(card.tagline.trim(), style = TeddType.body, color = TeddTokens.inkMuted)
        }
    }
}
