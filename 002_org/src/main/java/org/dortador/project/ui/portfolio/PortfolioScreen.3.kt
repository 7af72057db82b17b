package org.dortador.project.ui.portfolio

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddMenu
import org.dortador.project.ui.TeddMenuEntry

/** Bouton d'export et son menu : Markdown et PDF par type d'export, plus l'option des brouillons. */
@Composable
private fun ExportMenu(model: PortfolioModel) {
    // Read during composition because the click callbacks below run outside it and cannot read a
    // CompositionLocal.
    val clipboard = LocalClipboardManager.current
    Box {
        TeddIconButton(
            onClick = { model.exportOpen = true },
            size = 32.dp,
            selected = model.exportOpen,
            icon = { TeddGlyph("download", 20.dp, t.ink) },
        )
        // Rebuilt on each recomposition, so labels follow markdownToFile and pdfAvailable. Order:
        // Markdown then PDF for each kind, then the drafts toggle.
        val entries = buildList {
            ExportKind.entries.forEach { kind ->
                add(TeddMenuEntry(
                    label = "${kind.label} · Markdown${if (model.markdownToFile) "" else " (copier)"}",
                    onClick = { model.export(kind, pdf = false) { text -> if (text != null) clipboard.setText(AnnotatedString(text)) } },
                    trailingIcon = "copy",
                    dismissOnClick = true,
                ))
                // Without PDF support, these entries are dropped and a disabled note is added last
                // instead.
                if (model.pdfAvailable) add(TeddMenuEntry(
                    label = "${kind.label} · PDF",
                    onClick = { model.export(kind, pdf = true) { if (it != null) TeddToasts.show(it, duration = ToastDuration.Long) } },
                    trailingIcon = "print",
                    dismissOnClick = true,
                ))
            }
            add(TeddMenuEntry(
                label = "Inclure les brouillons",
                onClick = { model.exportDrafts = !model.exportDrafts },
                trailing = { TeddCheckbox(checked = model.exportDrafts) { model.exportDrafts = it } },
                dismissOnClick = true,
            ))
            if (!model.pdfAvailable) {
                add(TeddMenuEntry(
                    label = "PDF : sur l'ordinateur seulement",
                    onClick = {},
                    enabled = false,
                ))
            }
        }
        // Visibility lives in exportOpen, so dismissing must reset it.
        TeddMenu(
            expanded = model.exportOpen,
            onDismiss = { model.exportOpen = false },
            entries = entries,
            minWidth = 300.dp,
            alignEnd = true,
        )
    }
}
