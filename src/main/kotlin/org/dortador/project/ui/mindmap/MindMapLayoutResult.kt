package org.dortador.project.ui.mindmap

/**
 * Résultat d'un layout : les nœuds, triés par `rect.top`, se prêtent à la recherche
 * dichotomique.
 */
class MindMapLayoutResult(
    val nodes: List<PlacedNode>,
    val byId: Map<String, PlacedNode>,
    val edges: List<LayoutEdge>,
    val bounds: LayoutRect,
    val rootId: String?,
    val childrenOf: Map<String, List<String>>,
    val parentOf: Map<String, String>,
) {
    /**
     * Boîte au point (unités monde). Dichotomie sur les boîtes commençant au-dessus du point,
     * puis remontée bornée par [MAX_BOX_HEIGHT].
     */
    fun hit(x: Float, y: Float): PlacedNode? {
        var lo = 0
        var hi = nodes.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            // After the loop, lo is the first node whose top exceeds y; only earlier nodes can
            // contain the point.
            if (nodes[mid].rect.top <= y) lo = mid + 1 else hi = mid
        }
        for (i in lo - 1 downTo 0) {
            val n = nodes[i]
            if (n.rect.contains(x, y)) return n
            // Nodes are sorted by top, so once y is more than MAX_BOX_HEIGHT below this top, no
            // earlier box reaches y.
            if (y - n.rect.top > MAX_BOX_HEIGHT) break
        }
        return null
    }

    /**
     * Plage d'indices visibles entre [top] et [bottom], avec une marge de [MAX_BOX_HEIGHT]
     * au-dessus. O(log n).
     */
    fun visibleRange(top: Float, bottom: Float): IntRange {
        var lo = 0
        var hi = nodes.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            // Starts MAX_BOX_HEIGHT above top, so boxes that begin above the view but overlap it
            // are kept.
            if (nodes[mid].rect.top < top - MAX_BOX_HEIGHT) lo = mid + 1 else hi = mid
        }
        val start = lo
        // lo keeps its value from start, since the end index can't precede it.
        hi = nodes.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (nodes[mid].rect.top <= bottom) lo = mid + 1 else hi = mid
        }
        return start until lo
    }

    /** Chemin racine → id (inclus), par les parentés. */
    fun pathTo(id: String): List<String> {
        val out = ArrayDeque<String>()
        var cur: String? = id
        // Stops at the first id without a parent; an unknown id yields just [id]. parentOf must
        // hold no cycle.
        while (cur != null) {
            out.addFirst(cur)
            cur = parentOf[cur]
        }
        return out.toList()
    }

    companion object {
        val Empty = MindMapLayoutResult(
            nodes = emptyList(),
            byId = emptyMap(),
            edges = emptyList(),
            bounds = LayoutRect.Empty,
            rootId = null,
            childrenOf = emptyMap(),
            parentOf = emptyMap(),
        )

        /** Hauteur maximale d'une boîte, bornant les recherches. */
        const val MAX_BOX_HEIGHT = 400f
    }
}
