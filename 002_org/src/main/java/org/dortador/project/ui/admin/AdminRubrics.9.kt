package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.server.ServerPublication
import org.dortador.project.ui.TeddBadge
import org.dortador.project.ui.TeddBadgeTone
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddButtonVariant
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTableText

// Shows the pages outside the sections: a filter bar, an empty state,
// a card list on compact screens or a table.
@Composable
fun OtherPanel(model: AdminModel, compact: Boolean) {
    // A null publication list counts as empty. This unfiltered list is kept so the empty state can
    // tell those two cases apart.
    val all = (model.publications ?: emptyList()).filter { it.isOther() }
    val pages = all.filter { model.shows(it) }
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
        // The bar gets the unfiltered list, not the visible pages.
        FilterBar(model, all, compact)
        when {
            // When a form is open, an empty list shows nothing. Otherwise the message tells a
            // filter that matches nothing apart from there being no other pages at all.
            pages.isEmpty() -> if (model.form == null) TeddEmptyState(
                title = if (all.isNotEmpty()) "Rien ne répond à ce filtre"
                        else "Aucune autre page",
                body = if (all.isNotEmpty()) "Change de filtre, ou efface la recherche."
                       else "Une page libre a sa propre adresse, hors des rubriques.",
                icon = "globe",
            )
            compact -> Column(
                modifier = Modifier.padding(top = TeddSpace.s1),
                verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
            ) {
                pages.forEach { PublicationCard(model, it, compact = true) }
            }
            else -> AdminTable(
                columns = listOf(
                    TableColumn("Page", weight = 1f),
                    TableColumn("Langue", minWidth = 64.dp),
                    TableColumn("État", minWidth = 120.dp),
                    TableColumn("Modifié", minWidth = 128.dp),
                    TableColumn("", minWidth = 176.dp),
                ),
                rows = pages.map { p -> listOf(
                    { TeddTableText(p.title, bold = true) },
                    { TeddTableText(p.language.uppercase()) },
                    { TeddBadge(
                        if (p.visible) "Publié" else "Brouillon",
                        if (p.visible) TeddBadgeTone.SUCCESS else TeddBadgeTone.DRAFT,
                    ) },
                    { TeddTableText(p.updated) },
                    {
                        // The prefix is read once for this cell and then kept across
                        // recompositions.
                        val prefix = remember { DevtState.assetPrefix() }
                        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
                            // The button for the selected page is drawn as primary, so the open
                            // row stands out.
                            TeddButton(
                                text = "Edit",
                                onClick = { model.select(p.id) },
                                variant = if (model.selected?.id == p.id)
                                    TeddButtonVariant.PRIMARY else TeddButtonVariant.SECONDARY,
                                size = TeddButtonSize.SMALL,
                                icon = "pencil",
                            )
                            // The prefix and path are joined as they are, with no separator added.
                            TeddButton("Visiter", href = "$prefix${p.path}",
                                size = TeddButtonSize.SMALL, icon = "globe")
                        }
                    },
                ) },
            )
        }
    }
}
