/*
 * Turns ink strokes into Compose paths and draws them in a read-only canvas. Pen strokes become a
 * filled outline whose half-width grows with point pressure, while other tools stroke a smoothed
 * center line at the stroke width. strokeColor picks either the stroke's own colour or the theme
 * ink, and dims highlighters. InkView maps 1000 canvas units to the available width, sizes its
 * height from the lowest stroke edge, and gets paths from a cache that survives recompositions.
 */
package org.dortador.project.ui.notes.ink

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddTokens
import kotlin.math.sqrt

/**
 * Alpha applied by strokeColor to highlighter strokes, whatever base colour they carry.
 */
const val HIGHLIGHTER_ALPHA = 0.35f

/** Radius of a pen dab at [p] for a stroke of [width]. */
private fun radius(width: Float, p: Float): Float = width / 2f * (0.35f + 0.65f * p)

/**
 * Variable-width pen outline as a single closed path, filled by the caller
 * in one `drawPath`.
 */
fun penOutline(points: List<InkPoint>, width: Float, scale: Float): Path {
    val path = Path()
    if (points.isEmpty()) return path
    fun px(i: Int) = points[i].x * scale
    fun py(i: Int) = points[i].y * scale
    // Half-width runs from 35% of width/2 at zero pressure to full width/2 at p = 1; e.g. width
    // 10, p 0.5 gives 5 × 0.675 = 3.375 before scaling.
    fun r(i: Int) = radius(width, points[i].p) * scale

    // A lone point has no direction, so it becomes a circle: this Rect constructor takes a center
    // and a radius.
    if (points.size == 1) {
        path.addOval(
            Rect(
                Offset(px(0), py(0)),
                r(0),
            ),
        )
        return path
    }

    val left = ArrayList<Offset>(points.size)
    val right = ArrayList<Offset>(points.size)
    for (i in points.indices) {
        // Tangent comes from the previous and next points, falling back to one side at the first
        // and last points.
        val a = maxOf(0, i - 1)
        val b = minOf(points.size - 1, i + 1)
        var dx = px(b) - px(a)
        var dy = py(b) - py(a)
        val len = sqrt(dx * dx + dy * dy)
        // Coincident neighbours leave no direction, so a horizontal tangent stands in to avoid
        // dividing by zero.
        if (len < 1e-3f) {
            dx = 1f; dy = 0f
        } else {
            dx /= len; dy /= len
        }
        val rr = r(i)
        // The normal (-dy, dx) pushes each side out by the radius; moving right (dx 1, dy 0) puts
        // left at y + rr and right at y − rr.
        left.add(Offset(px(i) - dy * rr, py(i) + dx * rr))
        right.add(Offset(px(i) + dy * rr, py(i) - dx * rr))
    }

    // Each point is a quadratic control point ending at the midpoint to the next point, which
    // smooths corners; a final lineTo reaches the true end.
    fun curve(side: List<Offset>, first: Boolean) {
        if (first) path.moveTo(side[0].x, side[0].y) else path.lineTo(side[0].x, side[0].y)
        for (i in 1 until side.size) {
            val m = (side[i - 1] + side[i]) / 2f
            path.quadraticTo(side[i - 1].x, side[i - 1].y, m.x, m.y)
        }
        path.lineTo(side.last().x, side.last().y)
    }

    curve(left, first = true)
    // Walking the right edge backwards joins the two sides into one closed loop, with lineTo
    // bridging each end.
    curve(right.asReversed(), first = false)
    path.close()
    return path
}

fun centerLine(points: List<InkPoint>, scale: Float): Path {
    val path = Path()
    if (points.isEmpty()) return path
    path.moveTo(points[0].x * scale, points[0].y * scale)
    if (points.size == 1) {
        // A 0.1-unit segment gives the round cap something to draw, so a single point shows as a
        // dot.
        path.lineTo(points[0].x * scale + 0.1f, points[0].y * scale)
        return path
    }
    for (i in 1 until points.size) {
        val p0x = points[i - 1].x * scale
        val p0y = points[i - 1].y * scale
        val p1x = points[i].x * scale
        val p1y = points[i].y * scale
        path.quadraticTo(p0x, p0y, (p0x + p1x) / 2f, (p0y + p1y) / 2f)
    }
    path.lineTo(points.last().x * scale, points.last().y * scale)
    return path
}

fun strokeColor(s: InkStroke, ink: Color): Color {
    // A colour of 0 means "use the theme ink"; otherwise the low 32 bits are read as an ARGB int.
    val base = if (s.color == 0L) ink else Color(s.color.toInt())
    return if (s.tool == InkTool.Highlighter) base.copy(alpha = HIGHLIGHTER_ALPHA) else base
}

/** Pen strokes become filled outlines; other tools follow the center line. */
fun buildPath(s: InkStroke, scale: Float): Path =
    if (s.tool == InkTool.Pen) penOutline(s.points, s.width, scale)
    else centerLine(s.points, scale)

fun DrawScope.drawStroke(s: InkStroke, path: Path, scale: Float, ink: Color) {
    val c = strokeColor(s, ink)
    if (s.tool == InkTool.Pen) {
        drawPath(path, c)
        // The outline is cut square across each endpoint, so circles of the end radius round it
        // off; single points are already round.
        if (s.points.size > 1) {
            val f = s.points.first()
            drawCircle(c, radius(s.width, f.p) * scale, Offset(f.x * scale, f.y * scale))
            val l = s.points.last()
            drawCircle(c, radius(s.width, l.p) * scale, Offset(l.x * scale, l.y * scale))
        }
    } else {
        drawPath(
            path,
            c,
            style = Stroke(width = s.width * scale, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

/**
 * Read-only ink canvas.
 */
@Composable
fun InkView(drawing: InkDrawing, modifier: Modifier = Modifier) {
    val ink = TeddTokens.ink
    // Keeps built stroke paths between draws.
    val cache = remember { InkPathCache() }
    // Drawing height in canvas units: lowest stroke edge, at least 120, plus padding.
    val used = remember(drawing) {
        (drawing.strokes.maxOfOrNull { it.bounds[3] } ?: 0f).coerceAtLeast(120f) + 24f
    }
    // BoxWithConstraints gives the real laid-out width before the canvas measures.
    val shape = RoundedCornerShape(TeddTokens.rMd)
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(TeddTokens.surface, shape)
            .border(1.dp, TeddTokens.line, shape),
        propagateMinConstraints = false,
    ) {
        // Pixels per canvas unit: a 500 px wide box gives 0.5.
        val scale = constraints.maxWidth / 1000f
        // Height keeps the width-to-height ratio, e.g. used 144 at 360 dp wide gives about 51.8
        // dp.
        Canvas(modifier = Modifier
            .fillMaxWidth()
            .height(maxWidth * (used / 1000f))
        ) {
            // The cache is given the current strokes on every draw, before any path is looked up.
            cache.retain(drawing.strokes)
            drawing.strokes.forEach { s -> drawStroke(s, cache.pathOf(s, scale), scale, ink) }
        }
    }
}
