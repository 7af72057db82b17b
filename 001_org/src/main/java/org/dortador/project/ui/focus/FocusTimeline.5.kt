package org.dortador.project.ui.focus

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.valriza.db.Time_block
import org.dortador.project.db.repo.TimeScale
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import kotlin.math.roundToInt

/**
 * Un bloc de la timeline du jour : un rail de côté (couleur) + titre et
 * horaires. Déplaçable/redimensionnable après un appui long (un appui
 * près du bas redimensionne, ailleurs il déplace).
 */
@Composable
private fun TimelineBlock(
    block: Time_block,
    look: BlockLook,
    lane: Lane,
    laneWidth: Dp,
    perMin: Dp,
    perMinPx: Float,
    onOpen: () -> Unit,
    onCommit: (Int, Int) -> Unit,
) {
    val origStart = block.start_min.toInt()
    val origEnd = block.end_min.toInt()
    // Bloc déplacé/redimensionné : (start, end) en cours de geste — tout
    // le placement (y, hauteur, heure affichée) le suit.
    var drag by remember(block.id, origStart, origEnd) { mutableStateOf<Pair<Int, Int>?>(null) }
    // Toujours la dernière onCommit, même sans relancer le pointerInput.
    val currentOnCommit by rememberUpdatedState(onCommit)
    // While dragging, position, height and labels follow the gesture span; otherwise they follow
    // the stored one.
    val pos = drag ?: (origStart to origEnd)
    val (startMin, endMin) = pos
    val top = perMin * startMin
    // The MIN_BLOCK floor keeps very short or zero-length blocks visible and tappable; the labels
    // still show the real minutes.
    val blockHeight = (perMin * (endMin - startMin)).coerceAtLeast(MIN_BLOCK)
    val shape = RoundedCornerShape(TeddTokens.rSm)
    val (bg, accent) = when (look) {
        BlockLook.Planned -> TeddTokens.surface to TeddTokens.modFocus
        BlockLook.Due -> TeddTokens.warningSoft to TeddTokens.warning
        BlockLook.Done -> TeddTokens.successSoft to TeddTokens.success
        BlockLook.Missed -> TeddTokens.dangerSoft to TeddTokens.danger
    }
    val handlePx = with(LocalDensity.current) { 18.dp.toPx() }
    // The 1dp shift and the 2dp and 4dp trims leave gaps between stacked blocks and between lanes.
    // A dragged block is drawn above its neighbours.
    Row(
        modifier = Modifier
            .offset(x = laneWidth * lane.index, y = TOP_PAD + top + 1.dp)
            .width(laneWidth - 4.dp)
            .height(blockHeight - 2.dp)
            .zIndex(if (drag != null) 1f else 0f)
            .clip(shape)
            .background(bg, shape)
            .border(1.dp, if (drag != null) TeddTokens.focusRing else TeddTokens.line, shape)
            .clickable(onClick = onOpen)
            .pointerInput(block.id, origStart, origEnd, perMinPx) {
                var resizing = false
                var offsetY = 0f
                // The gesture starts only after a long press, so a plain tap still reaches
                // clickable. Resize is chosen only when the block is taller than two handles
                // (36dp) and the press lands in its bottom 18dp; shorter blocks always move.
                // resizing and offsetY outlive one gesture, so each start resets them.
                detectDragGesturesAfterLongPress(
                    onDragStart = { o ->
                        resizing = size.height > handlePx * 2 && o.y > size.height - handlePx
                        offsetY = 0f
                        drag = origStart to origEnd
                    },
                    onDrag = { change, amount ->
                        change.consume()
                        offsetY += amount.y
                        val minuteDelta = (offsetY / perMinPx).roundToInt()
                        drag = if (resizing) {
                            // Minutes come from the total offset since the press, rounded once, so
                            // small steps don't drift: 31px at 2px per minute gives 16. Resize
                            // keeps the original start and only shifts the end.
                            TimeScale.span(origStart, origEnd + minuteDelta)
                        } else {
                            // A move passes the original span and the new start; the pair
                            // TimeScale.move returns becomes the shown span.
                            TimeScale.move(origStart, origEnd, origStart + minuteDelta)
                        }
                    },
                    onDragEnd = {
                        val newSpan = drag
                        if (newSpan != null && newSpan != origStart to origEnd) {
                            // Commits only a span that differs from the stored one, through
                            // currentOnCommit so the latest callback is used without restarting
                            // pointerInput.
                            currentOnCommit(newSpan.first, newSpan.second)
                        }
                        drag = null
                    },
                    onDragCancel = { drag = null },
                )
            },
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.width(4.dp).fillMaxHeight().background(accent))
        val times = "${TimeScale.label(startMin)} – ${TimeScale.label(endMin)}"
        // Compact : titre et horaires sur une seule ligne ; plus haut, la
        // durée s'ajoute sur une deuxième ligne.
        if (blockHeight < 44.dp) {
            Row(
                Modifier.fillMaxSize().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                TeddIcon(
                    look.icon, size = 13.dp, tint = accent,
                )
                Text(
                    block.title, style = TeddType.label, color = TeddTokens.ink,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Only the title has weight, so it is the part that ellipsizes; the times keep
                // their full width.
                Text(
                    times,
                    style = TeddType.monoSm.copy(fontSize = 11.sp),
                    color = TeddTokens.inkMuted, maxLines = 1,
                )
            }
        } else {
            Column(
                Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    TeddIcon(look.icon, size = 13.dp, tint = accent)
                    Text(
                        block.title, style = TeddType.label, color = TeddTokens.ink,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                // The "tâche du jour" suffix appears only when the block has an item_id.
                Text(
                    "$times · ${TimeScale.duration(endMin - startMin)}" +
                        (if (block.item_id != null) " · tâche du jour" else ""),
                    style = TeddType.monoSm.copy(fontSize = 11.sp),
                    color = TeddTokens.inkMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
