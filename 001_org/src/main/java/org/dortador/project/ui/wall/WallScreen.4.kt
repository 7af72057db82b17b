package org.dortador.project.ui.wall

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valriza.db.Wall_card
import org.dortador.project.db.repo.Wall
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Repeated tiles in endless mode get the cycle number appended so their keys stay unique.
private fun tileKey(shown: List<Wall_card>, i: Int, endless: Boolean): String {
    // Outside endless mode, i must be below shown.size, or the list lookup throws.
    val card = if (endless) Wall.endless(shown, i) else shown[i]
    // First-pass tiles keep the bare card id; later passes add the cycle number, e.g. with 4 shown
    // cards, i = 9 gives "id#2".
    return if (i < shown.size) card.id else card.id + "#" + (i / shown.size)
}

@Composable
private fun WallHeader(
    compact: Boolean,
    query: String,
    onQuery: (String) -> Unit,
    searching: Boolean,
    onToggleSearch: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the title take the spare width, pushing the button or field to the
            // row's end.
            Text(
                "Mur",
                modifier = Modifier.weight(1f),
                color = TeddTokens.ink,
                style = TeddType.title1,
            )
            if (compact) {
                // On compact layouts the search field is hidden behind a toggle button.
                TeddIconButton(
                    onClick = onToggleSearch,
                    selected = searching,
                ) {
                    // The same button both opens and closes search.
                    Icon(
                        if (searching) Icons.Default.Close else Icons.Default.Search,
                        contentDescription = null,
                    )
                }
            } else {
                WallSearchField(query, onQuery, Modifier.width(280.dp))
            }
        }
        // Compact layouts put the full-width field on its own line below the header row, and only
        // while search is toggled on.
        if (compact && searching) {
            WallSearchField(query, onQuery, Modifier.fillMaxWidth(), true)
        }
    }
}
