package org.dortador.project.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/*
 * `Modifier` extensions used by the primitives — a subtle hover fill plus a
 * keyboard focus ring. Use [teddClickable] in place of a raw `clickable { }` to
 * pick up consistent hover/focus affordances.
 */

/**
 * Make a surface clickable with hover + focus affordances and an accessible
 * [Role.Button] by default.
 *
 * The fill is applied as a `.background(..)` in the modifier chain, clipped to [shape],
 * so it lands on the rounded surface.
 */
@Composable
fun Modifier.teddClickable(
    onClick: () -> Unit,
    shape: Shape = RoundedCornerShape(TeddTokens.rSm),
    fill: Color = Color.Transparent,
    hover: Color = TeddTokens.surfaceSunken,
    enabled: Boolean = true,
    role: Role? = Role.Button,
    pressedFill: Color? = null,
): Modifier {
    // One remembered source is shared by hoverable and clickable, so the hover and focus flags
    // below reflect both; a new source per recomposition would reset them.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    val pressed by interaction.collectIsPressedAsState()
    val ring = TeddTokens.focusRing
    // Order matters: alpha wraps the whole chain so a disabled surface dims ring, fill and content
    // together, and the ring comes before clip so clipping does not cut it.
    return this
        .alpha(if (enabled) 1f else 0.45f) // self-style disabled
        .then(if (focused) Modifier.border(2.dp, ring, shape) else Modifier)
        .padding(if (focused) 0.dp else 0.dp)
        .clip(shape)
        // Hover gates only on `enabled`, not `focused`: the ring alone marks focus.
        .background(if (pressed && enabled && pressedFill != null) pressedFill else if (hovered && enabled) hover else fill, shape)
        .hoverable(interaction, enabled = enabled)
        // onClickLabel = null → the screen reader announces the role instead of an action phrase.
        .clickable(
            interactionSource = interaction,
            indication = null, // we draw our own fill + ring
            enabled = enabled,
            role = role,
            onClickLabel = null,
            onClick = onClick,
        )
}

/**
 * Elevation for *overlay* surfaces (menus, context menus, dialogs) via Compose's
 * `Modifier.shadow`. A clear step above the resting card shadow so floating
 * layers read as elevated.
 */
@Composable
fun Modifier.teddOverlayShadow(shape: Shape): Modifier {
    // Overlays use a wide, soft ambient + key shadow to separate from the page.
    val elevation = if (LocalTeddColors.current.isDark) 24.dp else 16.dp
    // One tint serves both ambient and spot layers so the two shadow passes match.
    val tint = Color(0x381A1916)
    return this.shadow(
        elevation = elevation,
        shape = shape,
        clip = false,
        ambientColor = tint,
        spotColor = tint,
    )
}

/** Cards get a soft 1 dp drop shadow in the light theme; none in the dark theme. */
@Composable
fun Modifier.teddCardShadow(shape: Shape): Modifier {
    // The dark theme returns the receiver unchanged, so cards get no shadow there.
    if (LocalTeddColors.current.isDark) return this
    return this.shadow(
        elevation = 1.dp,
        shape = shape,
        clip = false,
        ambientColor = Color(0x0F1A1916),
        spotColor = Color(0x141A1916),
    )
}

/**
 * Returns a callback that runs `action` just **after** the next frame — i.e. once
 * the content being shown has been laid out and painted.
 */
@Composable
fun rememberAfterFrame(action: () -> Unit): () -> Unit {
    // Coroutines from this scope are cancelled when the caller leaves composition, so an action
    // still waiting for its frame then never runs.
    val scope = rememberCoroutineScope()
    // Mirror the latest callback so the scheduled frame runs the *current* action, not a
    // stale capture.
    val latest = rememberUpdatedState(action)
    // Keyed on `scope` only; the lambda reads the always-fresh callback through `latest`.
    return remember(scope) { { scope.launch { withFrameNanos { }; withFrameNanos { latest.value() } } } }
}
