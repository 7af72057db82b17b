/*
 * Renders one task row per lazy-list index; choosing focus on a row starts that item's timer
 * through the shared model and scrolls the list back to its first item.
 */
package org.dortador.project.ui.watch

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valriza.db.Pomodoro_item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.ui.focus.FocusModel

/**
 * One instance serves every index, sharing the items, model and list state across rows.
 */
class FocusItemsContent(
    private val items: List<Pomodoro_item>,
    private val model: FocusModel,
    private val inset: Float,
    private val scope: CoroutineScope,
    private val list: LazyListState,
) {
    /**
     * Scrolling is launched in the supplied scope because animateScrollToItem suspends and the
     * click callback cannot.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int): Unit {
        // The index must lie within items; any index past the end throws.
        val item: Pomodoro_item = items[index]
        // Horizontal padding is 60% of inset, e.g. inset 20 gives 12.dp.
        TaskRow(
            model = model,
            item = item,
            modifier = Modifier.padding(horizontal = (inset * 0.6f).dp),
            onFocus = {
                model.startTimer(item.id)
                scope.launch { list.animateScrollToItem(index = 0) }
            },
        )
        return
    }
}
