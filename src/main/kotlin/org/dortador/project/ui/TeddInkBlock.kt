/*
 * Draws a dark ink-filled card and two pill-shaped buttons meant to sit on it. The card stacks
 * optional header texts above caller content. Both public buttons delegate to one private base,
 * which supplies the layout and click handling and differs only by the two colours passed in.
 * Colours, radii, spacing and text styles come from TeddTokens, TeddSpace and TeddType.
 */
package org.dortador.project.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Dark surface block: ink background with optional eyebrow, title and subtitle. */
@Composable
fun TeddInkBlock(
    modifier: Modifier = Modifier,
    eyebrow: String? = null,
    title: String? = null,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // The caller's modifier comes first, so its size or offset applies outside the card. Clipping
    // and the background share one shape so the fill follows the rounded corners, and the padding
    // comes after the fill so content is inset inside the ink.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TeddTokens.RLg))
            .background(TeddTokens.ink, RoundedCornerShape(TeddTokens.RLg))
            .padding(TeddSpace.S5),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S2),
    ) {
        // A null header is skipped entirely, so it adds no empty slot and no extra S2 gap from
        // spacedBy.
        if (eyebrow != null) {
            // The eyebrow is uppercased at render time. Its 0.62 alpha is dimmer than the
            // subtitle's 0.72, and the title is fully opaque.
            Text(
                text = eyebrow.uppercase(),
                style = TeddType.overline,
                color = TeddTokens.bg.copy(alpha = 0.62f),
            )
        }
        if (title != null) {
            Text(
                text = title,
                style = TeddType.title2,
                color = TeddTokens.bg,
            )
        }
        if (subtitle != null) {
            Text(
                text = subtitle,
                style = TeddType.body,
                color = TeddTokens.bg.copy(alpha = 0.72f),
            )
        }
        // Content runs in the same ColumnScope after the headers, so it gets the same S2 spacing.
        // The default empty lambda emits nothing.
        content()
    }
}

/** Primary button: BG fill, Ink text. */
@Composable
fun InkButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
) {
    // Uses the card's colours swapped: bg fill with ink text.
    InkButtonBase(
        text = text,
        onClick = onClick,
        modifier = modifier,
        icon = icon,
        background = TeddTokens.bg,
        foreground = TeddTokens.ink,
    )
}

/** Translucent button with BG text, used over ink blocks. */
@Composable
fun InkGhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
) {
    // A 12% bg fill lets the ink surface underneath show through, while the text stays full bg.
    InkButtonBase(
        text = text,
        onClick = onClick,
        modifier = modifier,
        icon = icon,
        background = TeddTokens.bg.copy(alpha = 0.12f),
        foreground = TeddTokens.bg,
    )
}

/** Shared pill layout for the ink buttons; clicks show no ripple. */
@Composable
private fun InkButtonBase(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    icon: (@Composable () -> Unit)?,
    background: Color,
    foreground: Color,
) {
    // Clickable comes before height and padding, so the whole 40dp pill is the hit area, padding
    // included. Remember keeps one interaction source across recompositions. Width wraps the
    // content unless the caller's modifier sets it.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(TeddTokens.RSm))
            .background(background, RoundedCornerShape(TeddTokens.RSm))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
            .height(40.dp)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The 6dp gap only appears when an icon is present, because a Row with a single child has
        // nothing to space.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon?.let { it() }
            // Labels longer than the pill stay on one line.
            Text(
                text = text,
                style = TeddType.label.copy(fontSize = 14.sp),
                color = foreground,
                maxLines = 1,
            )
        }
    }
}
