package org.dortador.project.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The button family. The kind picks the chrome:
 *  - [TeddButtonKind.Primary]   : solid action fill.
 *  - [TeddButtonKind.Secondary] : surface fill with a strong hairline border.
 *  - [TeddButtonKind.Ghost]     : transparent, ink label.
 *  - [TeddButtonKind.Publish]   : laterite fill.
 *  - [TeddButtonKind.Danger]    : danger fill.
 * Slot order is [icon?][leading?][text][kbd?]. The default size is Md.
 */
@Composable
fun TeddButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: TeddButtonKind = TeddButtonKind.Secondary,
    size: TeddButtonSize = TeddButtonSize.Md,
    enabled: Boolean = true,
    icon: String? = null,
    kbd: String? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    label: String? = null,
    variant: TeddButtonKind? = null,
    iconName: String? = null,
    shortcut: String? = null,
) {
    // label stands for text, variant for kind, iconName for icon and shortcut for kbd.
    val kind = variant ?: kind
    val icon = icon ?: iconName
    val kbd = kbd ?: shortcut
    // Height, horizontal padding and font size per size.
    val (height, padH, fontSize) = when (size) {
        // For example, Md gives a height of controlMd, s4 padding on each side and 14sp text.
        TeddButtonSize.Sm -> Triple(TeddSize.controlSm, TeddSpace.s3, 13)
        TeddButtonSize.Md -> Triple(TeddSize.controlMd, TeddSpace.s4, 14)
        TeddButtonSize.Lg -> Triple(TeddSize.controlLg, TeddSpace.s6, 15)
    }
    // Lg buttons get the medium corner radius, the others the small one.
    val shape = RoundedCornerShape(if (size == TeddButtonSize.Lg) TeddTokens.rMd else TeddTokens.rSm)
    val c = LocalTeddColors.current

    // Resolve chrome per kind. Primary has its own hover colour; Danger and Publish keep the same fill on hover.
    val fill: Color
    val hoverFill: Color
    val content: Color
    // Each branch sets all three vals. If a new kind is added without a branch, the code no longer
    // compiles.
    when (kind) {
        TeddButtonKind.Primary -> {
            fill = c.action
            hoverFill = c.actionHover
            content = c.onAction
        }
        TeddButtonKind.Secondary -> {
            fill = c.surface
            hoverFill = c.surfaceSunken
            content = c.ink
        }
        TeddButtonKind.Ghost -> {
            fill = Color.Transparent
            hoverFill = c.surfaceSunken
            content = c.ink
        }
        TeddButtonKind.Danger -> {
            fill = c.danger
            hoverFill = c.danger
            content = c.onDanger
        }
        TeddButtonKind.Publish -> {
            fill = c.laterite
            hoverFill = c.laterite
            content = c.onLaterite
        }
    }

    // Modifier order matters here: the clickable fill and the border span the full frame, and the
    // padding added last only insets the slots.
    var m = modifier
        .teddClickable(
            onClick = onClick,
            shape = shape,
            fill = fill,
            hover = hoverFill,
            enabled = enabled,
        )
    // Hairline border, shape-matched so it hugs the rounded frame. Only the Secondary kind carries it.
    if (kind == TeddButtonKind.Secondary) {
        m = m.border(1.dp, c.lineStrong, shape)
    }
    m = m.height(height)
        // The width never drops below the height, so short labels still give a square-or-wider frame.
        .defaultMinSize(minWidth = height)
        .padding(horizontal = padH)

    Row(
        modifier = m,
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // The icon is 16dp on Sm and 18dp on Md and Lg.
            val iconSize = if (size == TeddButtonSize.Sm) 16.dp else 18.dp
            TeddIcon(name = icon, size = iconSize, tint = content)
        }
        if (leadingIcon != null) {
            leadingIcon()
        }
        Text(
            text = label ?: text,
            color = content,
            maxLines = 1,
            style = TeddType.label.copy(fontSize = fontSize.sp, fontWeight = FontWeight(540)),
        )
        if (kbd != null) {
            // On Primary the keycap is drawn inverse.
            TeddKbd(text = kbd, onFill = kind == TeddButtonKind.Primary, color = content)
        }
    }
}

/** A square glyph button of the given [size]. [active] paints a limeSoft fill. */
@Composable
fun TeddIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = TeddSize.controlSm,
    active: Boolean = false,
    selected: Boolean = false,
    icon: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit = {},
) {
    // selected stands for active, and icon for content.
    val fill = if (active || selected) TeddTokens.limeSoft else Color.Transparent
    // The height is fixed at size and the minimum width matches it, so the frame is at least
    // square.
    val m = modifier
        .teddClickable(onClick = onClick, fill = fill)
        .height(size)
        .defaultMinSize(minWidth = size)
    Box(modifier = m, contentAlignment = Alignment.Center) { (icon ?: content)() }
}
