/*
 * Immutable parent-to-child link in the layout, with its side, depth and branch.
 */
package org.dortador.project.ui.mindmap

class LayoutEdge(
    val parentId: String,
    val childId: String,
    val side: LayoutSide,
    val depth: Int,
    val branch: Int
)
