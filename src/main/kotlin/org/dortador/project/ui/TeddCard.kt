/*
 * Draws the app's card look. teddSurface builds a modifier chain that picks a shadow by elevation,
 * clips to the shape and fills the background, adding a 1dp line border unless tonal. TeddCard
 * applies that chain for its Default and Sunken tones, draws Ink itself, and stacks an optional
 * header row above the caller's content. Colors are read from LocalTeddColors during composition.
 */
package org.dortador.project.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Card chrome ([teddSurface]) with [padding] inside it. */
@Composable
fun Modifier.teddCard(padding: Dp = TeddSpace.s4): Modifier = teddSurface().padding(padding)

/**
 * Shapes, shades and outlines any modifier as a card surface, without inner padding.
 */
@Composable
fun Modifier.teddSurface(
    shape: Shape = RoundedCornerShape(TeddTokens.rLg),
    elevation: Dp = 0.dp,
    tonal: Boolean = false,
): Modifier {
    val colors = LocalTeddColors.current

    // The tonal path returns early, so it has no shadow and no border, and elevation is ignored.
    if (tonal) {
        return this
            .clip(shape)
            .background(colors.surfaceSunken, shape)
    }

    // Any elevation above zero, whether 0.5.dp or 8.dp, picks the overlay shadow. The value itself
    // is never passed on, so all positive elevations look alike.
    return (if (elevation > 0.dp) teddOverlayShadow(shape) else teddCardShadow(shape))
        .clip(shape)
        .background(colors.surface, shape)
        .border(width = 1.dp, color = colors.line, shape = shape)
}

@Composable
fun TeddCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(TeddTokens.rLg),
    padding: PaddingValues = PaddingValues(TeddSpace.s5),
    elevation: Dp = 0.dp,
    tonal: Boolean = false,
    tone: TeddCardTone = if (tonal) TeddCardTone.Sunken else TeddCardTone.Default,
    title: String? = null,
    icon: String? = null,
    iconColor: Color = TeddTokens.inkMuted,
    action: (@Composable () -> Unit)? = null,
    contentPadding: PaddingValues? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // contentPadding stands for padding.
    val padding = contentPadding ?: padding
    val colors = LocalTeddColors.current

    // The tone decides the look, not tonal. Passing tonal = true with tone = Default gives a
    // bordered surface, and elevation only matters for Default.
    val tonalModifier = when (tone) {
        TeddCardTone.Default -> Modifier.teddSurface(shape = shape, elevation = elevation)
        TeddCardTone.Sunken -> Modifier.teddSurface(shape = shape, tonal = true)
        // Ink gets a fill only, with no shadow or border.
        TeddCardTone.Ink -> Modifier.clip(shape).background(colors.ink, shape)
    }

    // The caller's modifier comes first, so its size or outer padding sits outside the chrome,
    // while the card padding is applied inside it.
    Column(
        modifier = modifier
            .then(tonalModifier)
            .padding(padding),
        verticalArrangement = if (title != null) Arrangement.spacedBy(TeddSpace.s4) else Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header, and the s4 gap between children, exist only when title is non-null. An icon
        // or action without a title is never shown.
        if (title != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
            ) {
                if (icon != null) {
                    // The badge fill contrasts with the card: Sunken cards get the plain surface,
                    // others the sunken one.
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .background(
                                color = if (tone == TeddCardTone.Sunken) colors.surface else colors.surfaceSunken,
                                shape = RoundedCornerShape(TeddTokens.rSm),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        TeddIcon(
                            name = icon,
                            size = 16.dp,
                            color = iconColor,
                        )
                    }
                }
                // weight(1f) lets the title take the leftover width, which pushes the action to
                // the row's end. On Ink the title uses the bg color.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    style = TeddType.title2.copy(fontSize = 18.sp, lineHeight = 24.sp),
                    color = if (tone == TeddCardTone.Ink) colors.bg else colors.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                action?.invoke()
            }
        }

        content()
    }
}
