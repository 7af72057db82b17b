package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import org.dortador.project.server.ServerPublication
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddSpace

// ----------------------------------------------------------------------------
// Les panneaux de rubrique
// ----------------------------------------------------------------------------

@Composable
fun PairedPanel(
    model: AdminModel,
    kind: String,
    compact: Boolean,
) {
    val groups = groupsOf(model, kind)
    // Every publication of this rubric, before filtering. It lets the empty state tell "the filter
    // matches nothing" apart from "the rubric has nothing".
    val all = model.publications.orEmpty().filter { it.source_kind == kind }

    Column(
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s3),
        horizontalAlignment = Alignment.Start,
    ) {
        FilterBar(model, all, compact)

        if (groups.isEmpty()) {
            // Pas d'état vide tant qu'un formulaire est ouvert.
            if (model.form == null) {
                TeddEmptyState(
                    title = if (all.isNotEmpty()) "Rien ne répond à ce filtre"
                    else if (kind == "note") "Aucun article" else "Aucune pièce publiée",
                    description = if (all.isNotEmpty()) "Change de filtre, ou efface la recherche."
                    else "Rien de cette rubrique n'est encore sur le site.",
                    icon = "globe",
                )
            }
        } else {
            if (compact) {
                groups.forEach { group -> PairedCard(model, kind, group) }
            } else {
                // There must be exactly as many columns as the cells that pairedRow returns, in
                // the same order.
                val columns = listOf(
                    TableColumn(if (kind == "note") "Article" else "Projet", 1.8f),
                    TableColumn("Français", 1f),
                    TableColumn("Anglais", 1f),
                    TableColumn("Modifié", width = 128.dp),
                    TableColumn("", width = 150.dp),
                )
                val rows = groups.map { group -> pairedRow(model, kind, group) }
                AdminTable(columns = columns, rows = rows)
            }
            // FlowBanner only shows for notes, and only when at least one group is listed.
            if (kind == "note") FlowBanner()
        }
    }
}

// ----------------------------------------------------------------------------
// Règles de tableau
// ----------------------------------------------------------------------------

private fun pairedRow(
    model: AdminModel,
    kind: String,
    group: List<ServerPublication>,
): List<@Composable () -> Unit> {
    // The French version represents the group; otherwise the first entry does. The group must be
    // non-empty, since first() and maxBy throw on an empty list.
    val first = group.firstOrNull { it.lang == "fr" } ?: group.first()
    // The "Modifié" column shows the most recently published version.
    val latest = group.maxBy { it.published_at_ms }
    val details = buildList {
        // The row is marked featured if any language version is.
        if (group.any { it.featured }) add("★ accueil")
        if (first.example) add("exemple")
        first.series?.let { add("série « ${it.title} » · épisode ${it.episode}") }
        add(sitePath(first))
    }.joinToString(" · ")

    return listOf(
        { pairedRowLambda3(first, details) },
        { pairedRowLambda4(model, kind, group) },
        { pairedRowLambda5(model, kind, group) },
        { pairedRowLambda6(latest) },
        { pairedRowLambda7(model, first, group) },
    )
}
