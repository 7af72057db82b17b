package org.dortador.project.ui.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.dortador.project.ui.TeddSpace

// Builds the history tab: groups the backup entries by day, newest day first,
// and lays them out in a lazy column.
@Composable
fun HistoryTab(history: List<BackupEntry>) {
    // Recomputed only when the history list changes, not on every recomposition.
    val groups = remember(history) {
        // Days sort as strings, which matches date order for ISO days. associate keeps that order,
        // and entries within a day keep their list order.
        history.groupBy { it.dayIso }
            .entries
            .sortedByDescending { it.key }
            .associate { it.key to it.value }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = TeddSpace.s8, top = TeddSpace.s6, end = TeddSpace.s8, bottom = TeddSpace.s12,
        ),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s5),
    ) {
        // groupBy yields each day once, so item keys stay unique.
        groups.forEach { (dayIso, entries) ->
            item(key = "day-$dayIso") { HistoryDaySection(dayIso, entries) }
        }
    }
}
