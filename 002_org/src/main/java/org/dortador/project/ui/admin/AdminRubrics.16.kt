package org.dortador.project.ui.admin

import androidx.compose.runtime.Composable
import org.dortador.project.server.ServerPublication
import org.dortador.project.ui.TeddTag

// Cells of one publication row in the "other" publications panel.

@Composable
private fun OtherTitleCell(p: ServerPublication) {
    // The subtitle joins the public path and the kind label, e.g. lang "en" and slug "intro" give
    // "/en/intro · " then the label.
    TitleCell(p.title, "/${p.lang}/${p.slug} · ${kindLabel(p.source_kind)}")
}

@Composable
private fun OtherLangCell(p: ServerPublication) {
    // Language codes are shown uppercased, so "en" appears as "EN".
    TeddTag(p.lang.uppercase())
}

@Composable
private fun OtherStateCell(p: ServerPublication) {
    StateBadge(p)
}

@Composable
private fun OtherDateCell(p: ServerPublication) {
    MonoCell(formatDay(p.published_at_ms))
}

@Composable
private fun OtherActionsCell(model: AdminModel, p: ServerPublication) {
    RowActions(model, p, true, { model.openEditor(p) })
}
