package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import org.dortador.project.ui.TeddSpace

/** One role's pages: a language pair when compact, otherwise the role table; the home role also gets the featured lists. */
@Composable
fun RolePanel(
    model: AdminModel,
    role: String,
    compact: Boolean,
) {
    // A null publication list yields no page rows, but the home role still shows its featured
    // lists.
    val allPages = model.publications.orEmpty()
    val pages = allPages.filter { it.isPage && it.role == role }

    if (compact) {
        LangPair(compact = true) { lang, modifier ->
            Column(
                modifier,
                verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
            ) {
                // Each language column lists only its own pages, ordered by sortOrder.
                pages.filter { it.language == lang }
                    .sortedBy { it.sortOrder }
                    .forEach { page -> PageRow(page, model, compact = true) }
            }
        }
        // Compact mode puts the featured lists after the language pair, outside any spaced column.
        if (role == "home") {
            FeaturedLists(model)
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s5),
        ) {
            RoleTable(model, role, pages)
            if (role == "home") {
                FeaturedLists(model)
            }
        }
    }
}
