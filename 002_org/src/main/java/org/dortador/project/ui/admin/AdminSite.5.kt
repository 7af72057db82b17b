package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.dortador.project.ui.TeddSpace

/**
 * Lays out the visit blocks: stacked in a column when [compact], otherwise side by side
 * in a row where each block takes an equal share of the width.
 */
@Composable
private fun VisitsCardContent(compact: Boolean, blocks: List<Pair<Any?, @Composable () -> Unit>>) {
    if (compact) {
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S4)) {
            // Only the composable of each pair is drawn, in list order; the first element is never
            // read.
            blocks.forEach { (_, block) -> block() }
        }
    } else {
        // Top alignment makes blocks of unequal height start on the same line.
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S5), verticalAlignment = Alignment.Top) {
            // Equal weights split the width left after spacing, so three blocks each get a third.
            blocks.forEach { (_, block) ->
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { block() }
            }
        }
    }
}
