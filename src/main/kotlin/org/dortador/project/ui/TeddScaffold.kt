/*
 * Provides shared screen pieces: a page header, an empty-state placeholder, a sliding side panel
 * over a dimming scrim, a confirmation dialog and a 12-column bento grid layout. Styling comes
 * from the TeddTokens, TeddType and TeddSpace values. The only state held here is remembered
 * interaction sources and the grid's measure policy. The side panel and dialog report dismissal
 * through callbacks and never hide themselves, so the caller owns the visible flag or removes the
 * dialog from composition. Grid children pick a width with Modifier.bentoSpan, which the bento
 * layout reads back while measuring.
 */
package org.dortador.project.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * Lays out a text block with an optional trailing actions row. Both are aligned to the bottom, so
 * action buttons line up with the last line of text.
 */
@Composable
fun TeddScreenHeader(
    title: String,
    modifier: Modifier = Modifier,
    overline: String? = null,
    subtitle: String? = null,
    large: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
        // The weight gives the text column whatever width the actions leave. Actions keep their
        // own size, and a long title wraps instead of pushing them out.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(TeddSpace.S1)) {
            overline?.let { Text(it.uppercase(), color = TeddTokens.inkMuted, style = TeddType.monoSm, maxLines = 1) }
            // The large flag switches both the text style and the maxFontSize passed along: 24.sp
            // instead of 18.sp.
            TeddFitText(title, if (large) TeddType.displayLg else TeddType.title1, maxFontSize = if (large) 24.sp else 18.sp, maxLines = 2)
            subtitle?.let { Text(it, color = TeddTokens.inkMuted, style = TeddType.body) }
        }
        actions()
    }
}

/**
 * Shows a centred optional icon, a title, an optional message and an optional button.
 */
@Composable
fun TeddEmptyState(
    title: String,
    modifier: Modifier = Modifier,
    message: String? = null,
    icon: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    body: String? = null,
    description: String? = null,
    cta: String? = null,
    onCta: (() -> Unit)? = null,
) {
    // body and description stand for message, cta and onCta for the action.
    val message = message ?: body ?: description
    // The first non-null value wins: message over body over description above, and actionLabel
    // over cta here.
    val actionLabel = actionLabel ?: cta
    val onAction = onAction ?: onCta
    Column(
        modifier = modifier.padding(TeddSpace.S8),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S2),
    ) {
        if (icon != null) {
            Box(Modifier.size(44.dp).background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rMd)), contentAlignment = Alignment.Center) {
                TeddIcon(icon, size = 20.dp, tint = TeddTokens.inkMuted)
            }
            // Adds space below the icon on top of the column's S2 spacing.
            Spacer(Modifier.height(TeddSpace.S1))
        }
        Text(title, color = TeddTokens.ink, style = TeddType.title2, textAlign = TextAlign.Center)
        message?.let { Text(it, color = TeddTokens.inkMuted, style = TeddType.body, textAlign = TextAlign.Center, modifier = Modifier.widthIn(max = 420.dp)) }
        // The button appears only when both a label and a callback resolved. A label without a
        // handler, or a handler without a label, shows no button.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(TeddSpace.S2))
            TeddButton(actionLabel, onClick = onAction, kind = TeddButtonKind.Primary)
        }
    }
}

/**
 * Needs a BoxScope receiver because the panel aligns itself to the parent's end edge. The scrim
 * fills that same Box, so the Box bounds the dimmed, tappable area.
 */
@Composable
fun BoxScope.TeddSidePanel(
    visible: Boolean,
    onDismiss: () -> Unit,
    title: String,
    width: Dp = TeddSize.sidePanel,
    footer: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The scrim and the panel read the same visible flag but animate separately: the scrim fades
    // over 150 ms, while the panel slides in over 220 ms and out over 180 ms.
    AnimatedVisibility(visible, enter = fadeIn(tween(150)), exit = fadeOut(tween(150))) {
        // Tapping anywhere on the scrim calls onDismiss. Indication is null, so no ripple is
        // drawn.
        Box(
            Modifier.fillMaxSize().background(Color(0x66000000))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        )
    }
    // The slide offset lambda returns the panel's full width, so the panel starts and ends just
    // past the right edge.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.align(Alignment.CenterEnd),
        enter = slideInHorizontally(tween(220)) { it },
        exit = slideOutHorizontally(tween(180)) { it },
    ) {
        // The clickable with an empty handler makes taps inside the panel land on it. Without it
        // they would fall through to the scrim beneath and dismiss the panel.
        Column(
            modifier = Modifier.width(width).fillMaxHeight().background(TeddTokens.surfaceOverlay)
                .border(1.dp, TeddTokens.line)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = TeddSpace.S6, top = TeddSpace.S5, end = TeddSpace.S4, bottom = TeddSpace.S4),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(title, color = TeddTokens.ink, style = TeddType.title2, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                TeddIconButton(onDismiss) { TeddIcon("x") }
            }
            // The weight gives the body all the height left between the header and the optional
            // footer.
            Column(Modifier.weight(1f).padding(horizontal = TeddSpace.S6), content = content)
            // A null footer means no footer bar at all, not an empty sunken strip.
            if (footer != null) {
                Row(
                    Modifier.fillMaxWidth().background(TeddTokens.surfaceSunken).padding(horizontal = TeddSpace.S6, vertical = TeddSpace.S4),
                    horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2, Alignment.End),
                    verticalAlignment = Alignment.CenterVertically,
                    content = footer,
                )
            }
        }
    }
}

/**
 * Shows a modal with a title, a message and two right-aligned buttons. Confirming only calls
 * onConfirm, so the caller must also stop showing the dialog.
 */
@Composable
fun TeddConfirmDialog(
    title: String,
    message: String = "",
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    danger: Boolean = true,
    cancelLabel: String = "Annuler",
    text: String? = null,
    dangerous: Boolean? = null,
) {
    // text stands for message and dangerous for danger.
    val message = text ?: message
    // dangerous overrides danger only when it is non-null. Passing false explicitly turns the
    // danger styling off, even though danger defaults to true.
    val danger = dangerous ?: danger
    // A back press or a tap outside goes to onDismiss, the same callback as the cancel button.
    Dialog(onDismissRequest = onDismiss) {
        val shape = RoundedCornerShape(TeddTokens.rLg)
        Column(
            modifier = Modifier.width(400.dp).teddOverlayShadow(shape).background(TeddTokens.surfaceOverlay, shape)
                .border(1.dp, TeddTokens.line, shape).padding(TeddSpace.S6),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.S3),
        ) {
            Text(title, color = TeddTokens.ink, style = TeddType.title2)
            Text(message, color = TeddTokens.inkMuted, style = TeddType.body)
            Row(Modifier.fillMaxWidth().padding(top = TeddSpace.S2), horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2, Alignment.End)) {
                TeddButton(cancelLabel, onClick = onDismiss, kind = TeddButtonKind.Ghost)
                // With danger on, the confirm button uses the Danger kind and a trash icon;
                // otherwise it uses Primary with no icon.
                TeddButton(confirmLabel, onClick = onConfirm, kind = if (danger) TeddButtonKind.Danger else TeddButtonKind.Primary, icon = if (danger) "trash" else null)
            }
        }
    }
}

/**
 * Clamps the span into 1..12, so 0 becomes 1 and 20 becomes 12, then appends it as a modifier
 * element that TeddBento reads as parent data.
 */
fun Modifier.bentoSpan(span: Int): Modifier = this then BentoSpan(span.coerceIn(1, 12))

// Packs children into rows of a 12-column grid; every row is as tall as its tallest child.
@Composable
fun TeddBento(
    modifier: Modifier = Modifier,
    gutter: Dp = TeddSpace.S4,
    content: @Composable () -> Unit,
) {
    // Keying on gutter rebuilds the measure policy only when the gutter changes.
    val policy = remember(gutter) {
        MeasurePolicy { measurables, constraints ->
            val gap = gutter.roundToPx()
            val columns = 12
            // Column width keeps its fraction so rounding happens once per child. With maxWidth
            // 1200 and a 16 px gap, each column is (1200 − 176) / 12 ≈ 85.33, and widthFor(6) =
            // 85.33 × 6 + 16 × 5 = 592; two of those plus one gap fill 1200.
            val columnWidth = (constraints.maxWidth - gap * (columns - 1)) / columns.toFloat()
            fun widthFor(span: Int) = (columnWidth * span + gap * (span - 1)).toInt()
            val rows = mutableListOf<MutableList<Int>>()
            // Starting at the full column count forces the first child to open a new row.
            var used = columns
            measurables.forEachIndexed { index, measurable ->
                val span = (measurable.parentData as? BentoSpan)?.span ?: columns
                // A child opens a new row when its span would overflow the current one. For
                // example, spans 6, 6, 4 pack as rows [0, 1] and [2].
                if (used + span > columns) { rows.add(mutableListOf()); used = 0 }
                rows.last() += index
                used += span
            }
            val placeables = arrayOfNulls<Placeable>(measurables.size)
            // Each row's height is the largest minimum intrinsic height among its children at
            // their span widths. Every child is then measured with a fixed width and that height,
            // so shorter children stretch to match.
            val rowHeights = rows.map { row ->
                val height = row.maxOf { index ->
                    val span = (measurables[index].parentData as? BentoSpan)?.span ?: columns
                    measurables[index].minIntrinsicHeight(widthFor(span))
                }
                row.forEach { index ->
                    val span = (measurables[index].parentData as? BentoSpan)?.span ?: columns
                    placeables[index] = measurables[index].measure(Constraints.fixed(widthFor(span), height))
                }
                height
            }
            // The coercion applies to rows.size − 1, so with no children the height is 0 rather
            // than minus one gap.
            val totalHeight = rowHeights.sum() + gap * (rows.size - 1).coerceAtLeast(0)
            // The grid reports the full max width regardless of how much each row fills.
            layout(constraints.maxWidth, totalHeight) {
                var y = 0
                rows.forEachIndexed { rowIndex, row ->
                    var x = 0
                    row.forEach { index ->
                        val placeable = placeables[index]!!
                        placeable.placeRelative(x, y)
                        x += placeable.width + gap
                    }
                    // y moves down by the row height plus the gap. The gap added after the last
                    // row is never used, because totalHeight leaves it out.
                    y += rowHeights[rowIndex] + gap
                }
            }
        }
    }
    Layout(content = content, modifier = modifier, measurePolicy = policy)
}
