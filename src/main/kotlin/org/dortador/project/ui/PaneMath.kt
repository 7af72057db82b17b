package org.dortador.project.ui

import androidx.compose.ui.unit.Dp

/** Décide si le pointeur, à une largeur donnée, replie le panneau — logique pure. */
object PaneMath {

    data class Shape(val collapsed: Boolean, val width: Dp)

    /**
     * Below collapseBelow the pane snaps shut; otherwise it is clamped, e.g. with min 200dp and
     * max 400dp, 450dp gives 400dp.
     */
    fun shape(spec: PaneSpec, raw: Dp): Shape =
        if (raw < spec.collapseBelow) Shape(collapsed = true, width = spec.collapsed)
        else Shape(collapsed = false, width = raw.coerceIn(spec.min, spec.max))

    /** Forme d'un panneau depuis sa valeur persistée (null = défaut). */
    fun restore(spec: PaneSpec, stored: String?): Shape = when {
        stored == COLLAPSED -> Shape(collapsed = true, width = spec.collapsed)
        else -> {
            // Missing or unparseable values use default; the clamp keeps a width saved under other
            // bounds in range.
            val width = stored?.toFloatOrNull()?.let { Dp(it) } ?: spec.default
            Shape(collapsed = false, width = width.coerceIn(spec.min, spec.max))
        }
    }

    /**
     * Truncates, so 240.7dp is stored as "240".
     */
    fun store(shape: Shape): String =
        if (shape.collapsed) COLLAPSED else shape.width.value.toInt().toString()

    const val COLLAPSED = "reduit"
}
