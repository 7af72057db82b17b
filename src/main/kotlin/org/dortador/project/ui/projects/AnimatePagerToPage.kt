/*
 * Suspends while the pager animates to page idx.
 */
package org.dortador.project.ui.projects

import androidx.compose.foundation.pager.PagerState

internal suspend fun animatePagerToPage(
    pagerState: PagerState,
    idx: Int,
) {
    pagerState.animateScrollToPage(idx)
}
