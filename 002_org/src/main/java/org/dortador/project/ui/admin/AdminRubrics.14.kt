package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import org.dortador.project.server.ServerPublication
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.projects.MenuAction

// Actions for a paired row: the first version is edited directly, the other
// language versions get their own edit / unpublish / republish menu entries.
private fun pairedRow(model: AdminModel, first: ServerPublication, group: List<ServerPublication>): @Composable () -> Unit = {
    RowActions(model, first, true, { model.openEditor(first) },
        group.filter { it.id != first.id }.flatMap { p ->
            listOfNotNull(
                MenuAction("Modifier la version ${langName(p.lang)}e", "edit") { model.openEditor(p) },
                if (p.online) MenuAction("Retirer la version ${langName(p.lang)}e", "x") { model.setConfirmUnpublish(p) }
                else MenuAction("Remettre en ligne la version ${langName(p.lang)}e", "globe") { model.republish(p) }
            )
        }
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable private fun LangState(model: AdminModel, kind: String, lang: String, group: List<ServerPublication>) {
    // A language with no version in the group renders nothing.
    val p = group.firstOrNull { it.lang == lang } ?: return
    FlowRow { StateBadge(p) }
}

/** Rubric/category rows pair all languages in one card: one cell per language. */
@Composable private fun PairedCard(model: AdminModel, kind: String, group: List<ServerPublication>) {
    // The group must not be empty, since first() throws on an empty list; the card title always
    // comes from the first entry, whatever its language.
    val title = group.first().title
    TeddCard {
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
            Text(title, color = TeddTokens.ink, style = TeddType.bodyStrong, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Each cell gets the version in its own language plus the first version in any other
            // language; either is null when the group has no such entry.
            LangPair(true) { lang, modifier ->
                LangCell(model, kind, lang, group.firstOrNull { it.lang == lang }, group.firstOrNull { it.lang != lang }, title, modifier)
            }
        }
    }
}
