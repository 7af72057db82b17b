package org.dortador.project.ui.wall

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.db.repo.WallFilter
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Horizontally scrollable row of filter pills followed by one pill per tag.
@Composable
private fun WallFilters(
    filter: WallFilter,
    onFilter: (WallFilter) -> Unit,
    tags: List<String>,
    tag: String,
    onTag: (String) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (f in WallFilter.entries) {
            // Only the Pinned filter gets an icon.
            WallPill(f.label, f == filter, if (f == WallFilter.Pinned) "pin" else null) { onFilter(f) }
        }
        // The gap appears only when at least one tag exists, so it separates the filter pills from
        // the tag pills without leaving a trailing space.
        if (tags.isNotEmpty()) Box(Modifier.width(TeddSpace.S3))
        // The "#" is added only to the label; onTag and the selection check use the bare tag.
        for (t in tags) WallPill("#$t", t == tag, null, true) { onTag(t) }
    }
}

/**
 * The empty flag picks the title; compact only affects the hint line.
 */
@Composable
private fun WallEmpty(empty: Boolean, compact: Boolean) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = TeddSpace.S12),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S2),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TeddIcon("quote", size = 28.dp, color = TeddTokens.inkSubtle)
        Text(
            if (empty) "Ton mur est vide" else "Aucune carte ne correspond",
            style = TeddType.title2,
            color = TeddTokens.ink,
        )
        Text(
            when {
                // This branch is checked first, so compact only changes the hint when empty is
                // true.
                !empty -> "Change de filtre ou efface la recherche."
                compact -> "Touche + pour poser ta première citation ou ta première idée."
                else -> "Écris une idée ci-dessus puis Entrée. Pour une citation : le texte — son auteur."
            },
            style = TeddType.body,
            color = TeddTokens.inkMuted,
        )
    }
}
