package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import org.dortador.project.server.ServerPublication
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Content of one language cell: tag, site path or missing-version label, title, series, date and actions.
@Composable
private fun ColumnScope.langCellContent(
    p: ServerPublication?,
    groupTitle: String,
    other: ServerPublication?,
    lang: String,
    model: AdminModel,
) {
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TeddTag(lang.uppercase())
            if (p != null) {
                // Weight 1 gives the path the leftover width and ellipsizes it, keeping the state
                // badge visible.
                Text(
            sitePath(p),
            style = TeddType.monoSm.copy(fontSize = 11.sp),
            color = TeddTokens.inkMuted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
                StateBadge(p)
            } else Text("Pas de version", style = TeddType.caption, color = TeddTokens.inkMuted, modifier = Modifier.weight(1f))
        }
        // When neither language has a version, the cell shows only the tag and label, with no
        // actions.
        if (p != null) {
            // The title is shown only when it differs from the group title, so a cell repeats
            // nothing already in the group heading.
            if (p.title != groupTitle) {
                Text(p.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = TeddType.body, color = TeddTokens.ink)
            }
            p.series?.let {
                Text("Série « ${it.title} » · épisode ${it.episode}", style = TeddType.caption, color = TeddTokens.inkMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(formatDay(p.published_at_ms), style = TeddType.caption, color = TeddTokens.inkMuted, modifier = Modifier.weight(1f))
                // The remembered lambda is rebuilt only when model or p changes, so a
                // recomposition with the same publication reuses it.
                RowActions(model, p, editable = true, onEdit = remember(model, p) { { model.openEditor(p) } })
            }
        } else if (other != null) {
            // Offered only when this language has no version but the other one does; the new
            // version is translated from the other, and the button is disabled while the model is
            // busy.
            TeddButton(
                "Ajouter la version ${langName(lang)}e",
                onClick = remember(model, other, lang) { { model.translate(other, lang) } },
                size = TeddButtonSize.Sm,
                leadingIcon = "plus",
                enabled = !model.busy,
            )
        }
    }
}
