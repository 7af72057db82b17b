package org.dortador.project.ui.mindmap

/** How the mind map nodes are laid out. */
enum class LayoutMode { Radial, LeftToRight }
