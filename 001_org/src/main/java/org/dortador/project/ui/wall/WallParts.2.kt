package org.dortador.project.ui.wall

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Wall_card
import org.dortador.project.db.repo.Wall
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddCardShadow
import org.dortador.project.ui.teddSurface

/** A Wall card. Rises and fades in once (a tween after `delayMs`, or a spring when [fresh]).
 *  Hover lifts it 3dp and adds a shadow and a stronger ring. A click reports the card's
 *  center to [onOpen]. */
@Composable
fun WallTile(
    card: Wall_card,
    modifier: Modifier,
    entered: Boolean,
    onEntered: () -> Unit,
    delayMs: Int,
    fresh: Boolean,
    onPin: () -> Unit,
    onOpen: (Offset) -> Unit,
) {
    // Entry: rise + fade once, in tile order.
    val progress = remember { Animatable(if (entered) 1f else 0f) }
    // Runs once when the tile enters composition. A tile already marked entered starts at 1f and
    // skips this, so it never replays. onEntered fires before the animation, so the parent records
    // it even if the animation is cancelled.
    LaunchedEffect(Unit) {
        if (progress.value < 1f) {
            onEntered()
            val spec: AnimationSpec<Float> = if (fresh) {
                // A damping ratio of 0.5 overshoots 1f and settles back, giving a bounce. There is
                // no delay, so fresh cards appear at once.
                spring(dampingRatio = 0.5f, stiffness = Spring.StiffnessLow)
            } else {
                // delayMs staggers the start of each tile's entry.
                tween(durationMillis = 320, delayMillis = delayMs)
            }
            progress.animateTo(1f, spec)
        }
    }

    // hoverable and clickable share one source. indication = null removes the ripple, so hover
    // feedback comes only from the shadow and ring.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()

    // Hover lift.
    val hoverLift by animateDpAsState(
        if (hovered) (-3).dp else 0.dp, tween(140))
    // graphicsLayer translations are in pixels.
    val rise = with(LocalDensity.current) { 22.dp.toPx() }
    val liftPx = with(LocalDensity.current) { hoverLift.toPx() }

    // Holds window coordinates, refreshed on every layout pass. It stays Offset.Zero until the
    // first layout.
    var center by remember { mutableStateOf(Offset.Zero) }
    val shape = RoundedCornerShape(TeddTokens.rLg)
    val isQuote = card.kind == "quote"
    // pinned is stored as a Long, and only 1L counts as pinned.
    val pinned = card.pinned == 1L

    Column(
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        modifier = modifier
            .fillMaxWidth()
            .onGloballyPositioned { center = it.boundsInWindow().center }
            .graphicsLayer {
                // Reading progress inside graphicsLayer redraws only the layer on each frame, with
                // no recomposition or relayout.
                val p = progress.value
                alpha = p
                // The tile starts 22dp low and rises to 0. The hover lift of -3dp moves it up
                // without changing layout, so neighbours stay put.
                translationY = (1f - p) * rise + liftPx
                // A non-fresh tile grows from 0.96 to 1.0. At p = 0.5 it is at scale 0.98 and 11dp
                // below its place.
                val s = (if (fresh) 0.9f else 0.96f) + 0.04f * p
                scaleX = s; scaleY = s
                transformOrigin = TransformOrigin(0.5f, 0f)
            }
            // Shadow only while hovered.
            .then(if (hovered) Modifier.teddCardShadow(shape) else Modifier)
            .teddSurface(shape)
            .then(
                // Stronger ring while hovered.
                if (hovered) Modifier.border(1.dp, TeddTokens.lineStrong, shape) else Modifier
            )
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = { onOpen(center) },
            )
            .padding(start = TeddSpace.s5, end = TeddSpace.s3, top = TeddSpace.s3, bottom = TeddSpace.s5),
    ) {
        // Header: kind glyph + label (left); pin button while hovered or pinned.
        Row(
            modifier = Modifier.height(32.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (isQuote) {
                Text("«", style = TeddType.quote.copy(fontSize = 30.sp, lineHeight = 30.sp),
                    color = TeddTokens.modInbox)
            } else {
                TeddIcon("spark", tint = TeddTokens.laterite, size = 14.dp)
                Text("IDÉE", style = TeddType.overline, color = TeddTokens.laterite,
                    modifier = Modifier.padding(start = 6.dp))
            }
            // Takes the free width so the pin button sits at the right edge.
            Box(Modifier.weight(1f))
            // A pinned card always shows its pin. An unpinned card shows it only on hover.
            if (pinned || hovered) {
                TeddIconButton(onClick = onPin, selected = pinned) {
                    TeddIcon("pin", tint = if (pinned) TeddTokens.laterite else TeddTokens.inkMuted, size = 14.dp)
                }
            }
        }

        // Card body: at most 14 lines, ellipsized.
        Text(
            card.body,
            style = wallBodyStyle(card),
            color = TeddTokens.ink,
            modifier = Modifier.padding(end = TeddSpace.s2),
            maxLines = 14,
            overflow = TextOverflow.Ellipsis,
        )

        if (isQuote && !card.author.isNullOrBlank()) {
            Text("— ${card.author}", style = TeddType.label, color = TeddTokens.inkMuted,
                modifier = Modifier.padding(top = 2.dp))
        }
        // Source attribution: italic caption, one line.
        if (isQuote && !card.source.isNullOrBlank()) {
            Text(
                card.source!!,
                style = TeddType.caption.copy(fontStyle = FontStyle.Italic),
                color = TeddTokens.inkSubtle, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Tags: only if they exist, as `#tag` on one truncated line.
        val tags = Wall.tagsOf(card)
        if (tags.isNotEmpty()) {
            Text(
                tags.joinToString("  ") { "#$it" },
                style = TeddType.caption,
                color = TeddTokens.inkSubtle,
                modifier = Modifier.padding(top = 2.dp),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
