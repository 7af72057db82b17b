package org.dortador.project.ui.mindmap

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

/**
 * The Canvas renderer for a [MindMapLayoutResult].
 *
 * Two ideas keep it fast without any extra abstraction:
 *  - **Level-of-detail.** Deeper edges drop below [LOD_EDGES] and text below [LOD_TEXT]. At
 *    zoomed-out levels the tree is a handful of shapes; at zoomed-in levels it's legible
 *  - **Culling.** Only nodes intersecting the visible rect are drawn
 *
 * Text is measured once per (id, text) and cached, so redraws don't re-measure; a node whose text
 * changed re-measures on next access, and [forget] drops ids when nodes are removed
 * (so edits can't grow the cache unbounded)
 */
class MindMapPainter(
    private val measurer: TextMeasurer,
    private val density: Density,
    body: TextStyle,
    private val palette: MindMapPalette,
    // Theme colours for text, badges and highlight rings
    private val ink: Color,
    private val onRoot: Color,
    private val accent: Color,
    private val surface: Color,
    private val fresh: Color,
) {
    /** Root id whose style differs from the default child text style */
    private val rootIds = HashSet<String>()

    fun setRoot(id: String?) {
        rootIds.clear()
        if (id != null) rootIds.add(id)
    }

    private class Measured(val text: String, val root: Boolean, val layout: TextLayoutResult)

    private val texts = HashMap<String, Measured>()

    fun text(id: String, text: String): TextLayoutResult {
        val root = id in rootIds
        /**
         * The cache entry is reused only if both the text and the root flag match. setRoot
         * therefore makes the old and new root re-measure on their next access.
         */
        texts[id]?.let { if (it.text == text && it.root == root) return it.layout }
        /**
         * Blank text is measured as "…" so an empty node still gets a visible frame. The original
         * text is stored so the next comparison still matches.
         */
        val content = text.ifBlank { "…" }
        val layout = measurer.measure(content, if (root) rootStyle else nodeStyle, softWrap = true, constraints = Constraints(maxWidth = maxTextWidth.toInt()))
        texts[id] = Measured(text, root, layout)
        return layout
    }

    /** Forgets measurements for ids that no longer exist */
    fun forget(ids: Collection<String>) {
        // Converting to a set keeps each membership check constant-time.
        texts.keys.retainAll(ids.toSet())
    }

    private val nodeStyle = body.copy(fontSize = 14.sp, lineHeight = 19.sp)
    private val rootStyle = body.copy(fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp)
    private val badgeStyle = body.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold, lineHeight = 12.sp)
    private val maxTextWidth = with(density) { 220.dp.toPx() }

    private val padX = with(density) { 14.dp.toPx() }

    private val padY = with(density) { 8.dp.toPx() }

    private val radius = with(density) { 10.dp.toPx() }

    /** Measures a layout node's frame from the painter's own text metrics */
    val measure: (LayoutNode) -> LayoutSize = { node ->
        val t = text(node.id, node.text)
        LayoutSize(t.size.width + 2 * padX, t.size.height + 2 * padY)
    }

    /** Last edge dressing — rebuilding the paths is O(n), so only do it when the layout changes */
    private var edgesFor: MindMapLayoutResult? = null
    private var edgePaths: List<Pair<Color, Path>> = emptyList()

    /** Branch links *to the root*, painted a touch heavier */
    private var thickPaths: List<Pair<Color, Path>> = emptyList()

    private fun edges(layout: MindMapLayoutResult, rects: (String) -> Rect?): Pair<List<Pair<Color, Path>>, List<Pair<Color, Path>>> {
        // The cache is keyed by object identity, so a new layout object rebuilds the paths even if
        // its contents are equal.
        if (edgesFor === layout) return edgePaths to thickPaths
        val thin = HashMap<Int, Path>()
        val thick = HashMap<Int, Path>()
        for (e in layout.edges) {
            // Edges whose parent or child has no rect are skipped rather than drawn to a default
            // point.
            val p = rects(e.parentId) ?: continue
            val c = rects(e.childId) ?: continue
            val bucket = if (e.depth == 1) thick else thin
            // All edges of one branch share a single Path, so each branch costs one drawPath call
            // per bucket. Depth-1 edges, the links from the root, go to the thick bucket.
            val path = bucket.getOrPut(e.branch) { Path() }
            // The edge leaves the parent's side that faces the child. Putting both control points
            // at the midpoint x gives horizontal tangents at both ends.
            val (sx, ex) = if (e.side == LayoutSide.Right) p.right to c.left else p.left to c.right
            val bend = (sx + ex) / 2f
            path.moveTo(sx, p.center.y)
            path.cubicTo(bend, p.center.y, bend, c.center.y, ex, c.center.y)
        }
        edgePaths = thin.map { (b, p) -> palette.branch(b) to p }
        thickPaths = thick.map { (b, p) -> palette.branch(b) to p }
        edgesFor = layout
        return edgePaths to thickPaths
    }

    /** Draws the map: edges first, then the visible nodes with their rings and badges.
     *  [rectOf] and [alphaOf] give each node's current rect and opacity */
    fun DrawScope.drawMindMap(
        layout: MindMapLayoutResult,
        visible: Rect,
        scale: Float,
        marks: Marks,
        rectOf: (PlacedNode) -> Rect,
        alphaOf: (PlacedNode) -> Float,
    ) {
        val nodes = layout.nodes
        if (nodes.isEmpty()) return
        // While nodes sit off their settled rects, the edges are rebuilt from the current rects
        // without touching the cache; otherwise the cached edges of the settled layout are reused.
        val (thin, thick) = if (nodes.any { rectOf(it) != it.rect.toCompose() }) {
            buildEdgesNow(layout, rectOf)
        } else {
            edges(layout) { id -> layout.byId[id]?.rect?.toCompose() }
        }
        val strokeW = 2.dp.toPx()
        // Root branch links heavier
        for ((color, path) in thick) {
            // Root links are drawn at every zoom. Only the deeper links are subject to LOD_EDGES.
            drawPath(path, color.copy(alpha = 0.9f), style = Stroke(width = strokeW * 1.5f))
        }
        // Deeper links drop out when zoomed far out
        if (scale >= LOD_EDGES) for ((color, path) in thin) {
            drawPath(path, color.copy(alpha = 0.75f), style = Stroke(width = strokeW))
        }

        // visibleRange culls vertically only, so the horizontal check below is still needed.
        val indices = layout.visibleRange(visible.top, visible.bottom)
        val labels = scale >= LOD_TEXT
        // Opacity ramps from 0 at scale 0.45 to 1 at 0.60. For example, scale 0.525 gives 0.5.
        val textAlpha = ((scale - LOD_TEXT) / 0.15f).coerceIn(0f, 1f) // fade text in rather than pop

        val stroke = 1.5.dp.toPx()
        for (i in indices) {
            val n = nodes[i]
            val rect = rectOf(n)
            if (rect.right < visible.left || rect.left > visible.right) continue // horizontal cull
            // While searching, non-matching nodes are dimmed to 30% of their alpha.
            val a = alphaOf(n) * if (marks.searching && n.id !in marks.matches) 0.3f else 1f
            val rootNode = n.depth == 0
            val branch = marks.nodeColors[n.id] ?: palette.branch(n.branch)

            val fill = if (rootNode) palette.root else palette.soft(branch)
            drawRoundRect(fill.copy(alpha = fill.alpha * a), rect.topLeft, rect.size, CornerRadius(radius, radius))
            if (!rootNode) drawRoundRect(
                branch.copy(alpha = 0.55f * a), rect.topLeft, rect.size, CornerRadius(radius, radius),
                style = Stroke(stroke * 0.7f),
            )

            // Only one ring is drawn per node. Selection wins over fresh, and fresh wins over a
            // search match.
            if (n.id == marks.selected) drawRoundRect(
                color = accent.copy(alpha = a), topLeft = rect.inflate(stroke * 1.5f).topLeft,
                size = rect.inflate(stroke * 1.5f).size, cornerRadius = CornerRadius(radius + stroke, radius + stroke),
                style = Stroke(stroke * 1.6f),
            )
            else if (n.id in marks.fresh) drawRoundRect(
                color = fresh.copy(alpha = a), topLeft = rect.inflate(stroke).topLeft,
                size = rect.inflate(stroke).size, cornerRadius = CornerRadius(radius + stroke, radius + stroke),
                style = Stroke(stroke * 1.4f),
            )
            else if (marks.searching && n.id in marks.matches) drawRoundRect(
                color = accent.copy(alpha = 0.9f * a), topLeft = rect.inflate(stroke).topLeft,
                size = rect.inflate(stroke).size, cornerRadius = CornerRadius(radius + stroke, radius + stroke),
                style = Stroke(stroke),
            )

            // The node being edited gets no painted label.
            if (labels && n.id != marks.editing) {
                val t = text(n.id, n.node.text)
                drawText(t, (if (rootNode) onRoot else ink).copy(alpha = a * textAlpha), topLeft = Offset(rect.left + padX, rect.top + padY))
            }

            // Collapsed-descendants badge
            if (n.hiddenDescendants > 0) {
                // Badge labels are measured on every frame rather than cached.
                val label = measurer.measure("+${n.hiddenDescendants}", badgeStyle)
                val w = label.size.width + padX
                val h = label.size.height + padY * 0.7f
                // The badge sits just outside the node's outer edge: to the right for right-side
                // nodes and the root, and to the left otherwise.
                val left = if (n.side == LayoutSide.Right || rootNode) rect.right + padY * 0.5f else rect.left - padY * 0.5f - w
                val top = rect.center.y - h / 2f
                drawRoundRect(branch.copy(alpha = a), Offset(left, top), Size(w, h), CornerRadius(h / 2f, h / 2f))
                if (labels) drawText(label, onRoot.copy(alpha = a), topLeft = Offset(left + padX / 2f, top + padY * 0.35f))
            }

            // Notes count badge — a small dot at the top-right corner
            val notes = marks.noteCounts[n.id] ?: 0
            if (notes > 0 && labels) {
                // Counts above 9 are shown as "9+" to keep the dot small.
                val label = measurer.measure(if (notes > 9) "9+" else "$notes", badgeStyle)
                // The diameter follows the label's larger side, so the badge stays round for both
                // one- and two-character labels.
                val d = (max(label.size.height, label.size.width) + padY * 0.6f)
                val center = Offset(rect.right - d * 0.35f, rect.top + d * 0.1f)
                // A surface-coloured disc one stroke wider sits behind the branch disc, outlining
                // the badge against the node.
                drawCircle(surface.copy(alpha = a), radius = d / 2f + stroke, center = center)
                drawCircle(branch.copy(alpha = a), radius = d / 2f, center = center)
                drawText(label, onRoot.copy(alpha = a), topLeft = Offset(center.x - label.size.width / 2f, center.y - label.size.height / 2f))
            }
        }
    }

    /** Per-frame decoration inputs — which ids carry state */
    class Marks(
        val selected: String? = null,
        val editing: String? = null,
        val matches: Set<String> = emptySet(),
        val searching: Boolean = false,
        /** Freshly added ids, drawn with a ring */
        val fresh: Set<String> = emptySet(),
        /** Per-node attached-note counts — rendered as a corner count */
        val noteCounts: Map<String, Int> = emptyMap(),
        /** Colours chosen for single nodes; they replace the branch hue */
        val nodeColors: Map<String, Color> = emptyMap(),
    )

    /** The animated path never pollutes the cache — in-flight layouts are throwaways */
    private fun buildEdgesNow(
        layout: MindMapLayoutResult,
        rectOf: (PlacedNode) -> Rect,
    ): Pair<List<Pair<Color, Path>>, List<Pair<Color, Path>>> {
        val saved = edgesFor
        val savedThin = edgePaths
        val savedThick = thickPaths
        /**
         * Clearing the key forces edges() to rebuild, and restoring the three fields afterwards
         * leaves the settled layout's cached paths as they were, so animation frames never
         * overwrite them.
         */
        edgesFor = null
        val out = edges(layout) { id -> layout.byId[id]?.let(rectOf) }
        edgesFor = saved
        edgePaths = savedThin
        thickPaths = savedThick
        return out
    }

    companion object {
        /** Below this zoom, text drops — the blobs alone read as structure */
        const val LOD_TEXT = 0.45f

        /** Below this zoom, deeper connectors drop */
        const val LOD_EDGES = 0.25f
    }
}
