/*
 * Renders three kinds of pill-shaped label: a status tag, a visibility badge and a chip. Each
 * reads theme colours from LocalTeddColors and picks its colours from its tone or state with an
 * exhaustive when. It then builds a Row clipped to a RoundedCornerShape of TeddTokens.rFull, which
 * shows an optional dot or icon before single-line text. In every chain, clip and background come
 * before padding, so the fill also covers the padded area. None of them holds state.
 */
package org.dortador.project.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Small status label. */
@Composable
fun TeddTag(
    text: String = "",
    modifier: Modifier = Modifier,
    tone: TeddTagTone = TeddTagTone.Neutral,
    icon: String? = null,
    dot: Boolean = false,
    dotColor: Color? = null,
    label: String? = null,
) {
    // label stands for text.
    val text = label ?: text
    // Each tone maps to a background and foreground pair. Outline has a transparent fill, and it
    // is the only tone that gets a 1dp border in c.line, added in the modifier chain below.
    val c = LocalTeddColors.current
    val (bg, fg) = when (tone) {
        TeddTagTone.Neutral -> c.surfaceSunken to c.inkMuted
        TeddTagTone.Lime    -> c.lime to c.onLime
        TeddTagTone.Brand   -> c.limeSoft to c.ink
        TeddTagTone.Success -> c.successSoft to c.success
        TeddTagTone.Warning -> c.warningSoft to c.warning
        TeddTagTone.Danger  -> c.dangerSoft to c.danger
        TeddTagTone.Public  -> c.lateriteSoft to c.laterite
        TeddTagTone.Outline -> Color.Transparent to c.inkMuted
    }
    val shape = RoundedCornerShape(TeddTokens.rFull)
    // The height is fixed at 24dp and only horizontal padding is added, so a larger text style is
    // not given more height. Children are centred vertically within the 24dp.
    Row(
        modifier = modifier
            .clip(shape)
            .background(bg, shape)
            .then(if (tone == TeddTagTone.Outline) Modifier.border(1.dp, c.line, shape) else Modifier)
            .height(24.dp)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A dot appears when dot is true or when any dotColor is passed. For example, dot = false
        // with dotColor = red still draws a red dot. Without a dotColor, the dot uses fg so it
        // matches the text.
        if (dot || dotColor != null) Box(Modifier.size(7.dp).background(dotColor ?: fg, CircleShape))
        if (icon != null) TeddIcon(icon, size = 13.dp, tint = fg)
        // The text shown here is label when it is non-null and the text parameter otherwise,
        // because of the shadowing assignment above.
        Text(text, color = fg, maxLines = 1, style = TeddType.caption.copy(fontWeight = FontWeight(520)))
    }
}

/** Public/Private/Draft state badge — draft gets a dashed border. */
@Composable
fun TeddVisibilityBadge(
    state: TeddVisibility,
    modifier: Modifier = Modifier,
    label: String? = null,
) {
    val c = LocalTeddColors.current
    // Draft is the only state with a transparent fill, so its dashed stroke carries the shape.
    // These default strings are shown only when no label is passed.
    val (bg, fg, text) = when (state) {
        TeddVisibility.Private -> Triple(c.surfaceSunken, c.inkMuted, "Privé")
        TeddVisibility.Draft   -> Triple(Color.Transparent, c.laterite, "Brouillon public")
        TeddVisibility.Public  -> Triple(c.lateriteSoft, c.laterite, "Public")
    }
    val shape = RoundedCornerShape(TeddTokens.rFull)
    Row(
        modifier = modifier
            .clip(shape)
            .background(bg, shape)
            .then(
                // Draft: dashed 1dp outline in the foreground colour.
                if (state == TeddVisibility.Draft) Modifier.drawBehind {
                    // Because height(24.dp) comes later in the chain, size.height here is the 24dp
                    // height in pixels. A radius of half of that, 12dp, gives round ends. The dash
                    // intervals of 4 and 3 are raw pixels, not dp, so the dashes look shorter on
                    // dense screens.
                    drawRoundRect(
                        color = fg,
                        cornerRadius = CornerRadius(size.height / 2f),
                        style = Stroke(
                            width = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 3f)),
                        ),
                    )
                } else Modifier
            )
            .height(24.dp)
            .padding(start = 8.dp, end = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only Private gets the lock icon, while Draft and Public both show the globe.
        TeddIcon(if (state == TeddVisibility.Private) "lock" else "globe", size = 13.dp, tint = fg)
        Text(label ?: text, color = fg, maxLines = 1, style = TeddType.caption.copy(fontWeight = FontWeight(540)))
    }
}

/** Small pill chip with an optional colour dot and leading icon. */
@Composable
fun TeddChip(
    text: String,
    modifier: Modifier = Modifier,
    color: Color? = null,
    tone: ChipTone = ChipTone.Soft,
    size: ChipSize = ChipSize.Md,
    leadingIcon: (@Composable () -> Unit)? = null,
) {
    val c = LocalTeddColors.current
    val shape = RoundedCornerShape(TeddTokens.rFull)
    // Soft and Neutral share the same colours. Ghost is the only tone with a visible border.
    val (bg, fg, border) = when (tone) {
        ChipTone.Solid -> Triple(c.lime, c.onLime, Color.Transparent)
        ChipTone.Ghost -> Triple(Color.Transparent, c.inkMuted, c.line)
        ChipTone.Soft, ChipTone.Neutral -> Triple(c.surfaceSunken, c.inkMuted, Color.Transparent)
    }
    // The border is always applied, but it is transparent for every tone except Ghost, so the
    // others draw no visible outline.
    Row(
        modifier = modifier
            .clip(shape)
            .background(bg, shape)
            .border(1.dp, border, shape)
            .padding(horizontal = if (size == ChipSize.Sm) 8.dp else 10.dp,
                     vertical = if (size == ChipSize.Sm) 2.dp else 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The colour dot appears only for Soft. A color passed with Neutral, Solid or Ghost is
        // ignored, even though Neutral looks the same as Soft.
        if (color != null && tone == ChipTone.Soft)
            Box(Modifier.size(6.dp).background(color, CircleShape))
        leadingIcon?.invoke()
        // Sm uses 11sp text with 8dp by 2dp padding. Every other size is treated as Md: 12sp text
        // with 10dp by 4dp padding.
        Text(text, color = fg, fontSize = if (size == ChipSize.Sm) 11.sp else 12.sp, fontWeight = FontWeight(520), maxLines = 1)
    }
}
