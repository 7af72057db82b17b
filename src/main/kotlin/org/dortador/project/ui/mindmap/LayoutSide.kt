package org.dortador.project.ui.mindmap

/** Which side of the root a branch subtree is placed on. */
enum class LayoutSide { Left, Right }
