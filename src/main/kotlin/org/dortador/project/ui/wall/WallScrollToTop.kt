package org.dortador.project.ui.wall

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState

/** Scrolls the staggered grid back to the top (item 0). */
suspend fun scrollWallToTop(grid: LazyStaggeredGridState) {
    // Suspends until the animation ends, so code after this runs at the top.
    grid.animateScrollToItem(0)
}
