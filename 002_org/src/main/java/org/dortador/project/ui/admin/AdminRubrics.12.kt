package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import org.dortador.project.server.ServerPublication
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

@Composable
private fun roleTableLanguageLabel(lang: String) {
    Text(
        text = if (lang == "en") "English" else "Français",
        style = TeddType.bodyStrong,
        color = TeddTokens.ink,
    )
}


@Composable
private fun roleTableTitleCell(page: ServerPublication?, other: ServerPublication?) {
    if (page != null) {
        TitleCell(
            title = page.title,
            path = "/${page.lang}/${page.slug}",
        )
    } else {
        // With no page, the path slot holds an explanatory sentence instead of a URL path, shown
        // in the nuanced style.
        TitleCell(
            title = "Pas encore écrite",
            path = if (other != null) {
                "la version ${langName(other.lang)}e existe : celle-ci lui sera reliée"
            } else {
                "le site n'a pas cette page dans cette langue"
            },
            nuance = true,
        )
    }
}


@Composable
private fun roleTableStateCell(page: ServerPublication?) {
    if (page != null) {
        StateBadge(page)
    } else {
        TeddTag(label = "À écrire")
    }
}


@Composable
private fun roleTableDateCell(page: ServerPublication?) {
    // A missing page shows a dash rather than an empty cell, keeping the column aligned.
    MonoCell(if (page != null) formatDay(page.published_at_ms) else "—")
}


@Composable
private fun roleTableActionCell(
    page: ServerPublication?,
    model: AdminModel,
    lang: String,
    role: String,
    other: ServerPublication?,
) {
    if (page != null) {
        RowActions(model, page, editable = true, onEdit = { model.openEditor(page) })
    } else {
        // A new draft is linked to the existing version in the other language, if any.
        TeddButton(
            text = "Rédiger en ${langName(lang)}",
            kind = TeddButtonKind.Primary,
            icon = "plus",
            size = TeddButtonSize.Sm,
            enabled = !model.busy,
            onClick = { model.newDraft("page", lang, role, other?.id) },
        )
    }
}


@Composable
private fun roleSlotContent(page: ServerPublication?) {
    Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalAlignment = Alignment.Top) {
        if (page != null) {
            StateBadge(page)
        } else {
            TeddTag(label = "Pas encore écrite")
        }
    }
}
