package org.dortador.project.ui.objectives

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddFilterChip

// Rangée défilante : une puce « Toutes » (aucune année) puis une puce par année.
@Composable
fun ObjectivesYearChips(
    years: List<Long>,
    selectedYear: Long?,
    onSelect: (Long?) -> Unit,
) {
    // The padding sits after horizontalScroll, so it belongs to the scrolled content and scrolls
    // with the chips.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The lambda is remembered per onSelect, so the "Toutes" chip keeps the same onClick
        // across recompositions until the callback changes.
        val onSelectAll = remember(onSelect) { { onSelect(null) } }
        ObjectivesYearChip(label = "Toutes", selected = selectedYear == null, onClick = onSelectAll)
        // Each year gets its own lambda keyed on onSelect and the year, and is selected only when
        // it equals selectedYear.
        years.forEach { y ->
            val onSelectYear = remember(onSelect, y) { { onSelect(y) } }
            ObjectivesYearChip(label = y.toString(), selected = selectedYear == y, onClick = onSelectYear)
        }
    }
}

// Chip de filtre — via le composant commun partagé (org.dortador.project.ui.TeddFilterChip).
@Composable
fun ObjectivesYearChip(label: String, selected: Boolean, onClick: () -> Unit) {
    TeddFilterChip(label = label, selected = selected, onClick = onClick)
}

@Composable
fun ObjectivesCategoryChip(
    label: String,
    count: Int?,
    iconName: String,
    color: Color,
    selected: Boolean,
    onClick: () -> Unit,
) {
    TeddFilterChip(label = label, selected = selected, onClick = onClick, count = count, accentColor = color)
}
