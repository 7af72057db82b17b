package org.dortador.project.ui.mindmap

import androidx.compose.runtime.internal.StabilityInferred

/** A node of the map as input to the layout. */
@StabilityInferred(parameters = 1)
class LayoutNode(
    val id: String,
    /** Parent node id, or null for the root. */
    val parentId: String?,
    /** Order among siblings within their parent. */
    val order: Long,
    val text: String,
    /** Creation time; defaults to 0. */
    val createdAt: Long = 0,
)
