/*
 * Lays out and draws the relationship map for a RelCtx, with a legend row below it. The sorted
 * views are placed by ringPlaces into one map from id to center coordinates. Both the Canvas
 * strokes and the clickable node columns read from that map, so lines and circles meet at the same
 * points. The Canvas is composed first, so the center node and the person nodes are drawn over the
 * ray and link strokes. Tapping a node passes its id to ctx.openPerson.
 */
package org.dortador.project.ui.relations

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.dortador.project.relations.Circle
import org.dortador.project.relations.PersonView
import org.dortador.project.relations.RelationScore
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * The "graph" depiction: a center node (you) with a ray out to every person,
 * plus person-person links. People sit on an elliptical ring around the
 * center; with more than ten people, the top third by score moves to an inner
 * ring at half the radius. The score drives node size.
 */
@Composable
internal fun RelationsGraph(ctx: RelCtx) {
    val board = ctx.board
    // The views are sorted by circle ordinal, then by score from highest to lowest. They are
    // remembered per board instance, so they are re-sorted only when a different board arrives.
    val views = remember(board) {
        ctx.board.views.sortedWith(compareBy<PersonView> { Circle.of(it.data.circle).ordinal }.thenByDescending { it.score.note })
    }
    // This early return also guards the maxOf call below, which would throw on an empty list.
    if (views.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Ajoute des personnes pour voir la carte de tes liens.", style = TeddType.body, color = TeddTokens.inkMuted)
        }
        return
    }
    // The maximum is floored at 1.0, so node sizing never divides by zero. When every note is
    // small, for example a best of 0.4, nodes stay small instead of being scaled up to full size.
    val top = remember(views) { views.maxOf { it.score.note }.coerceAtLeast(1.0) }
    val line = TeddTokens.lineStrong
    val linkColor = TeddTokens.ink
    val danger = TeddTokens.danger

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BoxWithConstraints(Modifier.weight(1f).fillMaxSize().padding(if (ctx.compact) TeddSpace.s3 else TeddSpace.s6)) {
            val W = maxWidth; val H = maxHeight
            val cx = W / 2f; val cy = H / 2f
            // The inner count uses integer division. With 11 people, 3 go to the inner ring and 8
            // stay on the outer ring. With 10 or fewer people, the inner set is empty.
            val r2 = views.size > 10
            val inner = if (r2) views.sortedByDescending { it.score.note }.take(views.size / 3).map { it.id }.toSet() else emptySet()
            // Outer ring radii keep a 58dp margin to the edges, but never shrink below 60dp.
            val outer = (W / 2f - 58.dp).coerceAtLeast(60.dp)
            val outerH = (H / 2f - 58.dp).coerceAtLeast(60.dp)
            // Inner ring is offset by 0.4 rad so its nodes don't line up with the outer ones.
            val resolved = mutableMapOf<String, Pair<Dp, Dp>>().apply {
                // When the inner set is empty, the second ringPlaces call gets an empty list and
                // returns an empty map without dividing by its size.
                putAll(ringPlaces(cx, cy, views.filter { it.id !in inner }, outer, outerH, -PI / 2))
                putAll(ringPlaces(cx, cy, views.filter { it.id in inner }, outer * 0.5f, outerH * 0.5f, -PI / 2 + 0.4))
            }
            // Edges
            Canvas(Modifier.fillMaxSize()) {
                for (v in views) {
                    val pos = resolved.getValue(v.id)
                    // A node counts as cooling when its trend is below -0.05 or it is overdue. Its
                    // ray then becomes a dashed danger-colored line at 55% alpha.
                    val cooling = v.score.trend < -0.05 || v.score.overdue
                    val lineCol = if (cooling) danger.copy(alpha = 0.55f) else line
                    drawLine(lineCol, Offset(cx.toPx(), cy.toPx()), Offset(pos.first.toPx(), pos.second.toPx()),
                        strokeWidth = 1.dp.toPx(),
                        pathEffect = if (cooling) PathEffect.dashPathEffect(floatArrayOf(6f, 6f)) else null)
                }
                // person-person links
                for (l in ctx.book.links) {
                    // A link is skipped when either endpoint has no placed node, for example a
                    // person who is not on this board.
                    val a = resolved[l.data.fromId] ?: continue; val b = resolved[l.data.toId] ?: continue
                    drawLine(linkColor.copy(alpha = 0.55f), Offset(a.first.toPx(), a.second.toPx()), Offset(b.first.toPx(), b.second.toPx()), strokeWidth = 1.6f.dp.toPx())
                }
            }
            // center node
            Box(Modifier.offset(cx - 26.dp, cy - 26.dp).size(52.dp).background(TeddTokens.ink, CircleShape), contentAlignment = Alignment.Center) {
                Text("Moi", style = TeddType.label.copy(fontWeight = FontWeight(650)), color = TeddTokens.bg)
            }
            // nodes
            for (v in views) {
                val pos = resolved.getValue(v.id)
                // Diameters range from 26dp to 56dp, following the square root of note/top. A note
                // equal to top gives 56dp, a quarter of top gives 26 + 15 = 41dp, and zero gives
                // 26dp.
                val size = (26 + 30 * sqrt(v.score.note / top)).toFloat().dp
                val auraColor = Circle.of(v.data.circle).color
                val interaction = remember { MutableInteractionSource() }
                // The 96dp-wide column is shifted left by 48dp to center it on the point. It is
                // shifted up by half the circle size, so the circle's center lands on the ray end
                // and the name hangs below it.
                Column(
                    Modifier.offset(pos.first - 48.dp, pos.second - size / 2f).width(96.dp)
                        .clickable(interactionSource = interaction, indication = null) { ctx.openPerson(v.id) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The opaque surface fill is painted first, so the 22% aura tint does not let
                    // the lines underneath show through the circle.
                    Box(
                        Modifier.size(size).background(TeddTokens.surface, CircleShape)
                            .background(auraColor.copy(alpha = 0.22f), CircleShape)
                            .border(1.5.dp, auraColor, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The label grows with the circle. A 26dp node gets 13.25sp text and a
                        // 56dp node gets 17sp.
                        Text(RelationScore.format(v.score.note), style = TeddType.label.copy(fontWeight = FontWeight(620), fontSize = (10 + size.value / 8).sp), color = TeddTokens.ink)
                    }
                    // The first name is shown, falling back to the full name field when the first
                    // name is blank.
                    val name = v.data.first.ifBlank { v.data.name }
                    Text(name, style = TeddType.caption.copy(fontWeight = FontWeight(540)), textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis, color = TeddTokens.ink)
                }
            }
        }

        // legend strip
        Row(
            Modifier.padding(horizontal = if (ctx.compact) TeddSpace.s4 else TeddSpace.s8).padding(bottom = TeddSpace.s4),
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s4), verticalAlignment = Alignment.CenterVertically,
        ) {
            // The legend lists the board's circles in ordinal order, capped at 4 in compact mode
            // and 7 otherwise.
            val show = ctx.board.circles.map { it.circle }.sortedBy { it.ordinal }.take(if (ctx.compact) 4 else 7)
            for (c in show) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(9.dp).background(c.color, CircleShape))
                    Text(c.label, style = TeddType.caption, color = TeddTokens.inkMuted)
                }
            }
            // The text key is left out in compact mode to save width.
            if (!ctx.compact) {
                Text("·  taille = note  ·  pointillé rouge = refroidit  ·  trait foncé = lien entre eux", style = TeddType.caption, color = TeddTokens.inkSubtle)
            }
        }
    }
}

// Spreads the people evenly on an ellipse around (cx, cy), starting at angle phase0.
private fun ringPlaces(cx: Dp, cy: Dp, list: List<PersonView>, rx: Dp, ry: Dp, phase0: Double): Map<String, Pair<Dp, Dp>> =
    list.mapIndexed { i, v ->
        val ang = phase0 + 2 * PI * i / list.size
        // With y pointing down, a phase of -PI/2 starts at the top and increasing angles run
        // clockwise. For four people the order is top, right, bottom, left.
        v.id to Pair(cx + rx * cos(ang).toFloat(), cy + ry * sin(ang).toFloat())
    }.toMap()
