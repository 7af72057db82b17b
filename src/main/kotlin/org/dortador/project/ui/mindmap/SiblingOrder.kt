package org.dortador.project.ui.mindmap

import com.valriza.db.Mind_map_node

/** Orders sibling nodes by their [Mind_map_node.order_index]. */
internal class SiblingOrder : Comparator<Mind_map_node> {
    /**
     * Uses the same key as FirstChildOrder, and ties are left to the sort's stability.
     */
    override fun compare(a: Mind_map_node, b: Mind_map_node): Int =
        compareValues(a.order_index, b.order_index)
}
