/*
 * Animates the list to the active entry's index, doing nothing when that index is negative.
 */
package org.dortador.project.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

suspend fun scrollToActive(listState: LazyListState, active: MutableIntState) {
    if (active.intValue >= 0) listState.animateScrollToItem(index = active.intValue)
}
