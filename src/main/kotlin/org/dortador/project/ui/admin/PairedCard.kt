/*
 * Draws one card for a group of publications that are language versions of the same item. The card
 * shows a title, then a French row and an Arabic row. Each row holds a LangBadge followed by the
 * state that LangState renders for that language. The badges are drawn unconditionally, so a
 * language with no version still shows its badge, just with nothing beside it. Versions in any
 * other language never get a row, although one can still supply the title when the group has no
 * French version.
 */
package org.dortador.project.ui.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.server.ServerPublication
import org.dortador.project.ui.TeddBadge
import org.dortador.project.ui.TeddBadgeTone
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddButtonVariant
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddCardTone
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconName
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTableText
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.projects.MenuAction
import org.dortador.project.ui.projects.ProjectMoreMenu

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
    // fillMaxWidth makes every card in a list span the same width, whatever its title length.
    TeddCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(TeddTokens.rMd),
        padding = PaddingValues(TeddSpace.s4),
    ) {
        // Three children are spaced by s2: the title, the French row and the Arabic row.
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            // Long titles are cut to two lines with an ellipsis, so one card's height can't grow
            // without bound and push its language rows down.
            Text(
                title, style = TeddType.titleSm, color = TeddTokens.ink,
                fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // Top alignment keeps the language badge level with the first line of the state when
            // LangState's FlowRow wraps onto more than one line.
            Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1), verticalAlignment = Alignment.Top) {
                LangBadge("fr")
                Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1), verticalAlignment = Alignment.Top) {
                    // The state for "fr" is found by LangState searching the whole group, so the
                    // list order of the group doesn't matter here.
                    LangState(model, kind, "fr", group)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1), verticalAlignment = Alignment.Top) {
                LangBadge("ar")
                Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1), verticalAlignment = Alignment.Top) {
                    // This is the same lookup as the French row, with "ar". Because this row is
                    // placed second in the column, Arabic always renders under French.
                    LangState(model, kind, "ar", group)
                }
            }
        }
    }
}
