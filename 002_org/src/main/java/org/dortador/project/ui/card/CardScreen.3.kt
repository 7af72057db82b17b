package org.dortador.project.ui.card

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import org.dortador.project.card.BusinessCard
import org.dortador.project.card.QrCode
import org.dortador.project.ui.S
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIcons
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

@Composable
private fun CardPreview(
    card: BusinessCard,
    compact: Boolean,
    picture: GraphicsLayer,
) {
    // Encoding is redone only when the card changes. An empty card yields null, so neither layout
    // draws a QR code.
    val modules = remember(card) { if (card.isEmpty()) null else QrCode.encode(card.toVCard()) }
    val bg = TeddTokens.bg
    TeddCard(
        modifier = Modifier
            .widthIn(max = 560.dp)
            .fillMaxWidth()
            .drawWithContent {
                // Record the card over the backdrop into the layer so it can be exported.
                picture.record {
                    // The backdrop is painted first so the recorded picture is opaque behind the
                    // card's rounded edges. The content drawn after it covers it.
                    drawRect(bg)
                    this@drawWithContent.drawContent()
                }
                // Content is drawn only inside the recording, so without this line the card would
                // not appear on screen.
                drawLayer(picture)
            },
        padding = PaddingValues(TeddSpace.s6),
    ) {
        val ink = TeddTokens.ink
        if (compact) {
            // Left-to-right is forced so the card keeps the same arrangement in right-to-left
            // locales, on screen and in the exported picture.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
                    CardFront(card, modules, ink, qrSide = 96.dp)
                }
            }
        } else {
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        // The wide layout passes null here because it draws the QR code beside
                        // this column instead.
                        CardFront(card, null, ink)
                    }
                    if (modules != null) {
                        QrImage(modules, side = 128.dp)
                    }
                }
            }
        }
    }
}

@Composable
private fun ColumnScope.CardFront(
    card: BusinessCard,
    qr: Array<BooleanArray>?,
    ink: Color,
    qrSide: Dp = 128.dp,
) {
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
        Text(
            text = card.name,
            style = TeddType.displayCard,
            color = ink,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (card.title.isNotBlank()) {
            Text(text = card.title, style = TeddType.body, color = ink, maxLines = 1)
        }
        if (card.organization.isNotBlank()) {
            Text(
                text = card.organization,
                style = TeddType.mono,
                color = ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    Spacer(Modifier.height(TeddSpace.s4))
    ContactLine(TeddIcons.MAIL, card.email)
    ContactLine(TeddIcons.PHONE, card.phone)
    ContactLine(TeddIcons.LINK, card.website)
    if (qr != null) {
        Spacer(Modifier.height(TeddSpace.s5))
        Row(verticalAlignment = Alignment.Bottom) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    S.tapToExport,
                    style = TeddType.caption,
                    color = ink,
                )
            }
            QrImage(qr, side = qrSide)
        }
    }
}

@Composable
private fun ContactLine(
    icon: String,
    value: String,
) {
    // Blank fields produce no row, so missing contact details take no space.
    if (value.isBlank()) return
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
    ) {
        TeddIcon(icon, size = 16.dp, tint = TeddTokens.inkMuted)
        Text(value.trim(), style = TeddType.body, color = TeddTokens.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun QrImage(
    modules: Array<BooleanArray>,
    side: Dp,
) {
    Canvas(
        modifier =
            Modifier
                .size(side)
                .background(Color.White, RoundedCornerShape(TeddTokens.rSm)),
    ) {
        val n = modules.size
        // Four blank modules of quiet zone sit on each side, so the grid spans n + 8 cells. For
        // example, n = 25 at 128.dp gives 33 cells of about 3.88.dp each, with the code starting
        // about 15.5.dp in.
        val cell = size.width / (n + 8)
        val origin = cell * 4
        // These colours are fixed rather than theme tokens, so the code is always dark on white.
        val dark = Color(0xFF111827)
        for (y in 0 until n) {
            for (x in 0 until n) {
                // Expects a square matrix indexed as [row][column].
                if (modules[y][x]) {
                    drawRect(dark, androidx.compose.ui.geometry.Offset(origin + x * cell, origin + y * cell), Size(cell, cell))
                }
            }
        }
    }
}
