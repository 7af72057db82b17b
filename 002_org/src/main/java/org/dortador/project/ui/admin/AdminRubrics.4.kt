package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

@Composable
private fun FeaturedLists(model: AdminModel) {
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S4)) {
        // The first value of each pair is the kind key passed to the model; the second is only the
        // heading.
        for ((kind, title) in listOf("portfolio_piece" to "PROJETS SUR L'ACCUEIL", "note" to "ARTICLES SUR L'ACCUEIL")) {
            val chosen = model.featured(kind)
            Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
                // The home page shows at most three featured items per kind.
                Text("$title · ${chosen.size}/3", color = TeddTokens.inkMuted, style = TeddType.overline)
                if (chosen.isEmpty()) RubricHint(
                    if (kind == "note") "Aucun article choisi : l'accueil montre les trois plus récents. Choisis-en depuis le Blog, menu « … » → Mettre sur l'accueil."
                    else "Aucun projet choisi : l'accueil montre les trois plus récents. Choisis-en depuis Portfolio, menu « … » → Mettre sur l'accueil."
                )
                else if (chosen.size > 3) RubricHint("Seuls les trois premiers sont montrés.")
                // Every chosen item gets a card, even past the third, so extra ones can still be
                // moved up or removed.
                for ((index, p) in chosen.withIndex()) TeddCard(
                    Modifier.fillMaxWidth(), shape = RoundedCornerShape(TeddTokens.rMd), padding = PaddingValues(TeddSpace.S4, TeddSpace.S2)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(p.title, color = TeddTokens.inkStrong, style = TeddType.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(p.slug, color = TeddTokens.inkMuted, style = TeddType.caption)
                        }
                        // Disabled on the first row, so index - 1 never drops below zero.
                        AdminMiniButton("▲", enabled = index > 0) {
                            // The whole ordered id list is sent, not just the two moved entries.
                            val ids = chosen.map { c -> c.id }.toMutableList()
                            // The also block reads ids[index - 1] before it is overwritten, so
                            // this swaps the two entries; for [a, b, c] at index 1 the list sent
                            // is [b, a, c].
                            ids[index] = ids[index - 1].also { ids[index - 1] = ids[index] }
                            model.reorder(kind, ids, onDone = { })
                        }
                        Spacer(Modifier.width(TeddSpace.S1))
                        // Disabled on the last row, so index + 1 stays within the list.
                        AdminMiniButton("▼", enabled = index < chosen.lastIndex) {
                            val ids = chosen.map { c -> c.id }.toMutableList()
                            ids[index] = ids[index + 1].also { ids[index + 1] = ids[index] }
                            model.reorder(kind, ids, onDone = { })
                        }
                        Spacer(Modifier.width(TeddSpace.S2))
                        AdminMiniButton("RETIRER") { model.removeFromHome(p.id) {} }
                    }
                }
            }
        }
    }
}
