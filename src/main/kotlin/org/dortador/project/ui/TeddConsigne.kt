/*
 * Renders a full-screen prompt made of an optional uppercase label, a main quote and the caller's
 * content underneath. A BoxWithConstraints measures the available space once and picks one of two
 * layouts from it. At 600 dp wide or more, a fixed-width card floats over a dimmed backdrop, with
 * its height capped and its content scrolling inside it. Below that width, the column fills the
 * screen on the base background. The `centered` flag sets both the column alignment and the text
 * alignment, so the two always match.
 */
package org.dortador.project.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Fond facilitateur plein écran, centré verticalement.
 *
 * - Voile semi-transparent ou fond plein selon la largeur.
 * - Contenu contraint à 520 dp, `centered` paramétrable.
 * - L'eyebrow en majuscules peut être omis via `eyebrow = null`.
 */
@Composable
fun TeddConsigne(
    eyebrow: String?,
    text: String,
    modifier: Modifier = Modifier,
    centered: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        val wide = maxWidth >= 600.dp
        // Keeps a 64 dp total margin around the card, so an 800 dp tall window gives a card at
        // most 736 dp high.
        val cardMaxHeight = maxHeight - 64.dp
        val mainShape = RoundedCornerShape(TeddTokens.rLg)
        val bg = if (wide) Color(0x66000000) else TeddTokens.bg
        Box(
            Modifier
                .fillMaxSize()
                .background(bg),
            contentAlignment = Alignment.Center,
        ) {
            // In the wide branch, shadow, background and border come before verticalScroll, so the
            // card's frame stays fixed while its content scrolls. Padding comes after the scroll,
            // so the inner spacing scrolls along with the content.
            Column(
                modifier = if (wide) {
                    Modifier
                        .width(560.dp)
                        .heightIn(max = cardMaxHeight)
                        .teddOverlayShadow(mainShape)
                        .background(TeddTokens.surfaceOverlay, mainShape)
                        .border(1.dp, TeddTokens.line, mainShape)
                        .verticalScroll(rememberScrollState())
                        .padding(TeddSpace.s8)
                } else {
                    // The narrow layout keeps vertical scrolling, so long text or content can
                    // still be reached on short screens.
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 28.dp, vertical = 40.dp)
                },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
            ) {
                if (eyebrow != null) {
                    // Locale.ROOT makes the uppercasing independent of the device locale, so the
                    // same label always gives the same letters.
                    Text(
                        text = eyebrow.uppercase(Locale.ROOT),
                        style = TeddType.overline,
                        color = TeddTokens.inkMuted,
                    )
                    Spacer(Modifier.height(TeddSpace.s3))
                }
                Text(
                    text = text,
                    style = TeddType.quote,
                    color = TeddTokens.ink,
                    textAlign = if (centered) TextAlign.Center else TextAlign.Start,
                    modifier = Modifier.widthIn(max = 520.dp),
                )
                Spacer(Modifier.height(TeddSpace.s6))
                // Gives the caller's children a shared 520 dp width cap and s3 spacing between
                // them, matching the quote's width.
                Column(
                    modifier = Modifier.widthIn(max = 520.dp),
                    verticalArrangement = Arrangement.spacedBy(TeddSpace.s3),
                    horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
                ) {
                    // The content lambda runs in this inner column's scope, so the spacing and
                    // alignment above apply to every child it emits.
                    content()
                }
            }
        }
    }
}
