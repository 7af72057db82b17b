/*
 * Turns an item span selector into an index-based one for lazy grids.
 */
package org.dortador.project.ui.objectives

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanAt(
  private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
  private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * The scope passes through unchanged; only the index becomes an item.
   */
  override fun invoke(
    scope: LazyGridItemSpanScope,
    index: Int,
  ): GridItemSpan = span(scope, items[index])
}
