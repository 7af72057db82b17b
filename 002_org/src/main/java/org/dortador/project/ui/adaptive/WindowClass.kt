package org.dortador.project.ui.adaptive

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Adaptive width classes. Layout decisions are driven by these window-size classes.
 *
 * Breakpoints:
 *  - [Compact]  < 600.dp
 *  - [Medium]   < 1100.dp
 *  - [Expanded] >= 1100.dp
 */
enum class WindowClass {
    Compact, Medium, Expanded;

    companion object {
        val COMPACT_MAX = 600.dp
        val MEDIUM_MAX = 1100.dp

        /**
         * Upper bounds are exclusive, so exactly 600.dp counts as Medium and exactly 1100.dp as
         * Expanded.
         */
        fun of(width: Dp): WindowClass = when {
            width < COMPACT_MAX -> Compact
            width < MEDIUM_MAX -> Medium
            else -> Expanded
        }
    }
}
