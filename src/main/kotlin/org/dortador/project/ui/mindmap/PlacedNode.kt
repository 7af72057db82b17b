package org.dortador.project.ui.mindmap

/**
 * Un nœud placé par [MindMapLayoutEngine] : le nœud, sa boîte (unités monde), sa
 * profondeur, son côté, l'indice de sa branche de premier niveau (-1 pour la racine)
 * et, s'il est replié, le nombre de descendants cachés.
 */
class PlacedNode(
    val node: LayoutNode,
    val rect: LayoutRect,
    val depth: Int,
    val side: LayoutSide,
    val branch: Int,
    val hiddenDescendants: Int,
) {
    val id: String get() = node.id
}

/** Taille mesurée d'un nœud (unités monde). */
class LayoutSize(val width: Float, val height: Float)
