package org.dortador.project.ui.mindmap

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * Couleurs d'une carte : la racine, une teinte par branche de premier niveau
 * (reprise en boucle) et leur version adoucie pour le fond des nœuds.
 */
class MindMapPalette(val root: Color, val branches: List<Color>, val dark: Boolean) {
    /** Teinte de la branche [index] ; la racine (-1) prend la couleur de la carte. */
    fun branch(index: Int): Color =
        if (index < 0 || branches.isEmpty()) root else branches[index % branches.size]

    /** Fond d'un nœud de la branche [color] : la teinte mêlée au fond du thème. */
    fun soft(color: Color): Color = lerp(if (dark) Color(0xFF17191C) else Color.White, color, if (dark) 0.28f else 0.16f)
}
