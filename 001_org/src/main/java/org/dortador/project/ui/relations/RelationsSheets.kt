package org.dortador.project.ui.relations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Opens the relation sheet that matches the given target.
@Composable
fun RelationSheets(ctx: RelCtx, target: RelSheetTarget, onClose: () -> Unit, onPersonDeleted: () -> Unit) {
    when (target) {
        is RelSheetTarget.Person -> PersonSheet(ctx, target, onClose, onPersonDeleted)
        is RelSheetTarget.Action -> ActionSheet(ctx, target, onClose)
        is RelSheetTarget.Answer -> AnswerSheet(ctx, target, onClose)
        is RelSheetTarget.Link -> LinkSheet(ctx, target, onClose)
        // Protect is matched as a single value rather than by type, so its sheet gets no target.
        RelSheetTarget.Protect -> ProtectSheet(ctx, onClose)
    }
}

@Composable
private fun Label(text: String) {
    Text(text = text, color = TeddTokens.ink, style = TeddType.label)
}

/**
 * Single-select chip row. Tapping only reports the option through onPick, so the highlight moves
 * only when the caller passes that option back as selected.
 */
@Composable
private fun <T> Choice(
    label: String,
    options: List<T>,
    selected: T,
    text: (T) -> String,
    onPick: (T) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Label(label)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        ) {
            // Highlighting uses equality with selected. If no option matches, no chip is
            // highlighted, and equal duplicates are all highlighted.
            options.forEach { option ->
                FilterChip(
                    selected = option == selected,
                    onClick = { onPick(option) },
                    label = { Text(text(option)) },
                )
            }
        }
    }
}
