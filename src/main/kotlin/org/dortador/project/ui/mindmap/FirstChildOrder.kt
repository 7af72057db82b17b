package org.dortador.project.ui.mindmap

import com.valriza.db.Mind_map_node

/** Orders a node's children by their [Mind_map_node.order_index]. */
internal class FirstChildOrder : Comparator<Mind_map_node> {
    /**
     * Equal indices compare as 0, so a stable sort such as sortedWith keeps their input order.
     */
    override fun compare(a: Mind_map_node, b: Mind_map_node): Int =
        compareValues(a.order_index, b.order_index)
}
