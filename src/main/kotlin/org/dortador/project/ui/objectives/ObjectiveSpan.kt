package org.dortador.project.ui.objectives

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.valriza.db.Objective

// Maps a list index to the grid span of the item at that index.
internal class ObjectiveSpan(
    private val span: LazyGridItemSpanScope.(Objective) -> GridItemSpan,
    private val items: List<Objective>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Runs span as an extension on the given scope, so it can read that scope's line-span values.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
