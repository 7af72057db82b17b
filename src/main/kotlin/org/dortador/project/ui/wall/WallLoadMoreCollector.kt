package org.dortador.project.ui.wall

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the last item index of [grid]; once it is within 10 items of the end,
 * raises [limit] by 30.
 */
fun wallLoadMoreCollector(grid: LazyStaggeredGridState, limit: MutableIntState): FlowCollector<Int> =
    FlowCollector { last ->
        if (last >= grid.layoutInfo.totalItemsCount - 10) {
            // Fires on every emitted index at or past the threshold, so repeated emissions keep
            // raising limit; e.g. 100 items, last 90 → 130.
            limit.intValue += 30
        }
    }
