/*
 * Turns each emitted float into a one-page animated pager scroll. Positive values move forward;
 * zero and negative values move back.
 */
package org.dortador.project.ui.watch

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.flow.FlowCollector

internal class PagerScrollCollector(private val pager: PagerState) : FlowCollector<Float> {
    override suspend fun emit(value: Float): Unit {
        val dir: Int = if (value > 0f) {
            1
        } else {
            -1
        }
        // From target page 2, a positive value stays clamped at 2, so no scroll starts.
        val transient: Int = (pager.targetPage + dir).coerceIn(minimumValue = 0, maximumValue = 2)
        if (transient != pager.targetPage) pager.animateScrollToPage(transient)
        return
    }
}
