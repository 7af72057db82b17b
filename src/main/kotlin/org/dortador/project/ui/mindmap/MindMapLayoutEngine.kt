/*
 * Lays out a flat list of parent-pointer nodes as a tree, with one root in the middle and its
 * first-level branches stacked to the right or to both sides. `layout` builds sorted child lists,
 * picks the root and splits its children between the sides. It then calls `stack` for each side,
 * and `stack` recurses through `place`, centering every child block on its parent's vertical
 * center. Measured sizes and subtree heights are cached across calls. `invalidate` must run before
 * any height lookup, so that entries for changed nodes and their ancestors are dropped.
 */
package org.dortador.project.ui.mindmap

/**
 * Converts parent-pointer nodes into a clean balanced layout tree. Visual
 * coordinates are derived deterministically from creation time, saved order
 * and stable IDs; the node model is never mutated.
 */
class MindMapLayoutEngine(
    private val measure: (LayoutNode) -> LayoutSize,
    val horizontalGap: Float = H_GAP,
    val verticalGap: Float = V_GAP,
) {
    /**
     * Measured size per node id, stored with the text it was measured for, so a text change forces
     * a fresh measurement.
     */
    private val sizes = HashMap<String, Measured>()
    /**
     * Subtree height per node id, kept across calls; an entry stays valid only because
     * `invalidate` removes it whenever the node or anything below it changes.
     */
    private val heights = HashMap<String, Float>()
    /**
     * Input of the previous successful call, which `invalidate` compares against the new input.
     */
    private var lastNodes: Map<String, LayoutNode> = emptyMap()
    private var lastCollapsed: Set<String> = emptySet()

    fun layout(
        nodes: List<LayoutNode>,
        collapsed: Set<String>,
        mode: LayoutMode,
    ): MindMapLayoutResult {
        // With no nodes, every cache and snapshot is reset so that the next call starts with
        // nothing to compare.
        if (nodes.isEmpty()) {
            lastNodes = emptyMap(); lastCollapsed = emptySet(); heights.clear(); sizes.clear()
            return MindMapLayoutResult.Empty
        }
        val byId = HashMap<String, LayoutNode>(nodes.size * 2)
        for (n in nodes) byId[n.id] = n
        // Runs before `measured` or `heightOf` so that stale subtree heights are never read during
        // this call.
        invalidate(byId, collapsed)

        val children = HashMap<String, MutableList<LayoutNode>>()
        val roots = ArrayList<LayoutNode>()
        for (n in nodes) {
            // A node whose parent id is absent from the input, or points to itself, is treated as
            // a root.
            val p = n.parentId?.takeIf { it in byId && it != n.id }
            if (p == null) roots.add(n) else children.getOrPut(p) { ArrayList() }.add(n)
        }
        // The earliest-created root wins (ties go to the smaller id), and every other root hangs
        // under it as an extra first-level child.
        roots.sortWith(compareBy<LayoutNode> { it.createdAt }.thenBy { it.id })
        val root = roots.first()
        if (roots.size > 1) children.getOrPut(root.id) { ArrayList() }.addAll(roots.drop(1))
        // Siblings sort by saved order, then creation time, then id; extra roots are sorted in
        // with the real children.
        for (list in children.values) list.sortWith(compareBy<LayoutNode> { it.order }.thenBy { it.createdAt }.thenBy { it.id })

        val visited = HashSet<String>(nodes.size * 2)
        val placed = ArrayList<PlacedNode>(nodes.size)
        val edges = ArrayList<LayoutEdge>(nodes.size)
        val childrenOf = HashMap<String, List<String>>()
        val parentOf = HashMap<String, String>()

        val rootSize = measured(root)
        // The root is centered on the origin, so all other coordinates are relative to it.
        val rootRect = LayoutRect(-rootSize.width / 2f, -rootSize.height / 2f, rootSize.width, rootSize.height)
        visited.add(root.id)
        // A collapsed root shows no branches, and its placed entry records how many nodes are
        // hidden below it.
        val level1 = if (root.id in collapsed) emptyList() else children[root.id] ?: emptyList()
        placed.add(
            PlacedNode(
                root, rootRect, 0, LayoutSide.Right, -1,
                if (root.id in collapsed) descendants(children, root) else 0,
            )
        )
        childrenOf[root.id] = level1.map { it.id }

        val right = ArrayList<LayoutNode>()
        val left = ArrayList<LayoutNode>()
        if (mode == LayoutMode.LeftToRight) {
            right.addAll(level1)
        } else {
            // Greedy balancing: each child goes to the side with the smaller accumulated height,
            // and ties go right. With heights 40, 30, 20 and gap 12, the first goes right (hr=52),
            // the second left (hl=42), and the third left because 52 > 42.
            var hr = 0f
            var hl = 0f
            for (c in level1) {
                val h = heightOf(collapsed, children, c)
                if (hr <= hl) { right.add(c); hr += h + verticalGap } else { left.add(c); hl += h + verticalGap }
            }
        }
        // Both sides share `visited`, so a node can be placed only once per call.
        stack(rootRect, level1, parentOf, root, edges, collapsed, children, visited, placed, childrenOf, right, LayoutSide.Right)
        stack(rootRect, level1, parentOf, root, edges, collapsed, children, visited, placed, childrenOf, left, LayoutSide.Left)

        // Order placed nodes top to bottom.
        if (placed.size > 1) placed.sortWith(compareBy<PlacedNode> { it.rect.top })
        // The bounds are the union of all placed rects; `placed` always holds at least the root.
        var l = Float.POSITIVE_INFINITY; var t = Float.POSITIVE_INFINITY
        var r = Float.NEGATIVE_INFINITY; var b = Float.NEGATIVE_INFINITY
        for (p in placed) {
            if (p.rect.left < l) l = p.rect.left
            if (p.rect.top < t) t = p.rect.top
            if (p.rect.right > r) r = p.rect.right
            if (p.rect.bottom > b) b = p.rect.bottom
        }
        val index = HashMap<String, PlacedNode>(placed.size * 2)
        for (p in placed) index[p.id] = p
        // The snapshot is saved only after a non-empty layout, for the next call's `invalidate`.
        lastNodes = byId; lastCollapsed = collapsed
        return MindMapLayoutResult(
            nodes = placed,
            byId = index,
            edges = edges,
            bounds = LayoutRect(l, t, r - l, b - t),
            rootId = root.id,
            childrenOf = childrenOf,
            parentOf = parentOf,
        )
    }

    private fun invalidate(nodes: Map<String, LayoutNode>, collapsed: Set<String>) {
        // With no previous input there is nothing to diff, so all heights are dropped while sizes
        // stay text-checked.
        if (lastNodes.isEmpty()) { heights.clear(); return }
        val dirty = HashSet<String>()
        for ((id, n) in nodes) {
            val old = lastNodes[id]
            // A change of text, parent or order marks the node and both its old and new parent as
            // dirty.
            if (old == null || old.text != n.text || old.parentId != n.parentId || old.order != n.order) {
                dirty.add(id); old?.parentId?.let(dirty::add); n.parentId?.let(dirty::add)
            }
        }
        for (id in lastNodes.keys) if (id !in nodes) {
            dirty.add(id); lastNodes[id]?.parentId?.let(dirty::add)
        }
        // Toggling collapse changes that node's subtree height.
        for (id in collapsed) if (id !in lastCollapsed) dirty.add(id)
        for (id in lastCollapsed) if (id !in collapsed) dirty.add(id)
        if (dirty.isEmpty()) return
        // Walks up from each dirty id through the new parent (or the old one if the node was
        // removed) and clears every ancestor's height; `seen` stops the walk on repeated or cyclic
        // parent chains.
        val stack = ArrayDeque(dirty); val seen = HashSet<String>()
        while (stack.isNotEmpty()) {
            val id = stack.removeLast()
            if (!seen.add(id)) continue
            heights.remove(id)
            (nodes[id] ?: lastNodes[id])?.parentId?.let(stack::addLast)
        }
        // Drops measured sizes of nodes that no longer exist.
        sizes.keys.retainAll(nodes.keys)
    }

    private fun measured(n: LayoutNode): LayoutSize {
        val cached = sizes[n.id]
        if (cached != null && cached.text == n.text) return cached.size
        val s = measure(n)
        sizes[n.id] = Measured(n.text, s)
        return s
    }

    private fun heightOf(
        collapsed: Set<String>,
        children: Map<String, List<LayoutNode>>,
        n: LayoutNode,
    ): Float {
        heights[n.id]?.let { return it }
        val own = measured(n).height
        val kids = if (n.id in collapsed) null else children[n.id]
        val h = if (kids.isNullOrEmpty()) own else {
            var sum = 0f
            for (c in kids) sum += heightOf(collapsed, children, c)
            // A subtree is as tall as the larger of the node itself and its stacked children plus
            // gaps; for own height 30 and children 20 and 20 with gap 12, that is max(30, 52) =
            // 52.
            maxOf(own, sum + verticalGap * (kids.size - 1))
        }
        heights[n.id] = h
        return h
    }

    /**
     * Counts every node below `n`, including nodes under nested collapsed nodes, using an explicit
     * stack instead of recursion.
     */
    private fun descendants(children: Map<String, List<LayoutNode>>, n: LayoutNode): Int {
        var count = 0
        val stack = ArrayDeque<LayoutNode>(); stack.addLast(n)
        while (stack.isNotEmpty()) {
            val list = children[stack.removeLast().id] ?: continue
            count += list.size
            for (c in list) stack.addLast(c)
        }
        return count
    }

    private fun place(
        visited: MutableSet<String>,
        collapsed: Set<String>,
        children: Map<String, List<LayoutNode>>,
        placed: MutableList<PlacedNode>,
        childrenOf: MutableMap<String, List<String>>,
        parentOf: MutableMap<String, String>,
        edges: MutableList<LayoutEdge>,
        n: LayoutNode,
        side: LayoutSide,
        x: Float,
        centerY: Float,
        depth: Int,
        branch: Int,
    ) {
        // Skips a node that is already placed.
        if (!visited.add(n.id)) return
        val s = measured(n)
        // On the right the node's left edge sits at `x`; on the left its right edge does, so both
        // sides grow outward from the root.
        val left = if (side == LayoutSide.Right) x else x - s.width
        val rect = LayoutRect(left, centerY - s.height / 2f, s.width, s.height)
        // A collapsed node with no children is treated as an ordinary leaf and reports no hidden
        // count.
        val folded = n.id in collapsed && !children[n.id].isNullOrEmpty()
        placed.add(PlacedNode(n, rect, depth, side, branch, if (folded) descendants(children, n) else 0))
        val kids = if (folded) null else children[n.id]
        if (kids.isNullOrEmpty()) { childrenOf[n.id] = emptyList(); return }
        childrenOf[n.id] = kids.map { it.id }
        // Starting at -gap adds n-1 gaps for n children. For heights 20 and 30 with gap 12, total
        // = 62, so the block spans centerY-31 to centerY+31 and the child centers land at
        // centerY-21 and centerY+16.
        var total = -verticalGap
        for (c in kids) total += heightOf(collapsed, children, c) + verticalGap
        var cursor = centerY - total / 2f
        val childX = if (side == LayoutSide.Right) rect.right + horizontalGap else rect.left - horizontalGap
        for ((i, c) in kids.withIndex()) {
            val h = heightOf(collapsed, children, c)
            parentOf[c.id] = n.id
            edges.add(LayoutEdge(n.id, c.id, side, depth + 1, if (depth == 0) i else branch))
            place(visited, collapsed, children, placed, childrenOf, parentOf, edges, c, side, childX, cursor + h / 2f, depth + 1, if (depth == 0) i else branch)
            cursor += h + verticalGap
        }
    }

    private fun stack(
        rootRect: LayoutRect,
        level1: List<LayoutNode>,
        parentOf: MutableMap<String, String>,
        root: LayoutNode,
        edges: MutableList<LayoutEdge>,
        collapsed: Set<String>,
        children: Map<String, List<LayoutNode>>,
        visited: MutableSet<String>,
        placed: MutableList<PlacedNode>,
        childrenOf: MutableMap<String, List<String>>,
        branches: List<LayoutNode>,
        side: LayoutSide,
    ) {
        if (branches.isEmpty()) return
        var total = -verticalGap
        for (c in branches) total += heightOf(collapsed, children, c) + verticalGap
        var cursor = rootRect.centerY - total / 2f
        // First-level nodes start one horizontal gap outside the root's edge on their own side.
        val x = if (side == LayoutSide.Right) rootRect.right + horizontalGap else rootRect.left - horizontalGap
        for (c in branches) {
            val h = heightOf(collapsed, children, c)
            // The branch number is the child's position among all first-level children, not among
            // those on this side, and `place` passes it down unchanged.
            val branch = level1.indexOf(c)
            parentOf[c.id] = root.id
            edges.add(LayoutEdge(root.id, c.id, side, 1, branch))
            place(visited, collapsed, children, placed, childrenOf, parentOf, edges, c, side, x, cursor + h / 2f, 1, branch)
            cursor += h + verticalGap
        }
    }

    /**
     * Pairs a measured size with the text it was measured for.
     */
    private class Measured(val text: String, val size: LayoutSize)
    /**
     * Default gaps, in the same units as the measured sizes.
     */
    companion object { const val H_GAP = 56f; const val V_GAP = 12f }
}
