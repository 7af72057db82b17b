package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.server.ServerPublication
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddCardTone
import org.dortador.project.ui.TeddSpace

@Composable
private fun RoleTable(model: AdminModel, role: String, pages: List<ServerPublication>) {
    val columns = listOf(
        TableColumn("Langue", width = 88.dp),
        TableColumn("Page", flex = 1f),
        TableColumn("État", width = 120.dp),
        TableColumn("Modifié", width = 128.dp),
        TableColumn("", width = 176.dp),
    )
    // One row per site language, even when no page exists for it; page is then null and the cells
    // render the empty state.
    val rows = SITE_LANGS.map { lang ->
        val page = pages.firstOrNull { it.lang == lang }
        // The first page in any other language, or null, so cells can refer to the counterpart
        // translation.
        val other = pages.firstOrNull { it.lang != lang }
        // Cell lambdas must stay in the same order and count as columns.
        listOf<@Composable () -> Unit>(
            { RoleLangCell(lang) },
            { RolePageCell(page, other) },
            { RoleStateCell(page) },
            { RoleModifiedCell(page) },
            { RoleActionsCell(page, model, lang, role, other) },
        )
    }
    AdminTable(columns = columns, rows = rows)
}

@Composable
private fun RoleSlot(model: AdminModel, role: String, lang: String, page: ServerPublication?, other: ServerPublication?, modifier: Modifier) {
    // Any language other than "en" is labelled Français.
    val label = if (lang == "en") "English" else "Français"
    // The card is drawn sunken when this language has no page.
    TeddCard(
        modifier = modifier,
        contentPadding = PaddingValues(TeddSpace.S5),
        tone = if (page == null) TeddCardTone.Sunken else TeddCardTone.Default,
        label = label,
        trailing = { RoleSlotTrailing(page) },
    ) {
        RoleSlotContent(page, model, other, lang, role)
    }
}

// Publications of the given kind, grouped by translation (or id when untranslated),
// keeping only groups with a visible entry, most recently published first.
private fun groupsOf(model: AdminModel, kind: String): List<List<ServerPublication>> =
    (model.publications ?: emptyList())
        .filter { it.source_kind == kind }
        .groupBy { it.translation_key.ifEmpty { it.id } }
        .values
        .filter { group -> group.any { shows(model, it) } }
        .sortedByDescending { group -> group.maxOf { it.published_at_ms } }
