package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import org.dortador.project.server.ServerPublication
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/** État d'une langue dans un paquet de paires du même sujet. */
@Composable
private fun LangState(
    model: AdminModel,
    kind: String,
    lang: String,
    group: List<ServerPublication>,
) {
    // If the group holds several publications in this language, the first one wins.
    val p = group.firstOrNull { it.lang == lang }
    // Any publication in another language serves as the source for translating into this one.
    val other = group.firstOrNull { it.lang != lang }
    when {
        // An existing version takes precedence; the translate action appears only when this
        // language has none.
        p != null -> Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1),
                verticalArrangement = Arrangement.spacedBy(TeddSpace.s1),
            ) {
                PublishedBadge(p)
            }
            Text(p.slug, style = TeddType.monoSm.copy(fontSize = 11.sp), color = TeddTokens.inkMuted,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        other != null -> Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
            TeddTag("À traduire")
            // Disabled while the model is busy, so a second translation cannot start during one
            // already running.
            TeddButton(
                "Traduire",
                onClick = { model.translate(other, lang) },
                kind = TeddButtonKind.Ghost,
                size = TeddButtonSize.Sm,
                icon = "plus",
                enabled = !model.busy,
            )
        }
        else -> TeddTag("Pas de version")
    }
}

/**
 * The group must hold at least one publication, because group.first() throws
 * NoSuchElementException on an empty list. The French row is always drawn above the Arabic row,
 * whatever the order of the group.
 */
@Composable
private fun PairedCard(
    model: AdminModel,
    kind: String,
    group: List<ServerPublication>,
) {
    // Titre de la version française, sinon celui de la première version.
    val title = (group.firstOrNull { it.lang == "fr" } ?: group.first()).title
    TeddCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(TeddTokens.rMd),
        padding = PaddingValues(TeddSpace.s4),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            Text(
                title, style = TeddType.titleSm, color = TeddTokens.ink,
                fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1), verticalAlignment = Alignment.Top) {
                LangBadge("fr")
                Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1), verticalAlignment = Alignment.Top) {
                    LangState(model, kind, "fr", group)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1), verticalAlignment = Alignment.Top) {
                LangBadge("ar")
                Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1), verticalAlignment = Alignment.Top) {
                    LangState(model, kind, "ar", group)
                }
            }
        }
    }
}
