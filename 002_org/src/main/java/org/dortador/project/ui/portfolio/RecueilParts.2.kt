package org.dortador.project.ui.portfolio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Header of the competence list: title, competence count, family actions,
// family description and, for longer lists, a search field.
@Composable
fun CompetencesHeader(model: PortfolioModel, compact: Boolean) {
    val family = model.selectedFamily
    val list = model.competencesOf(model.selectedFamilyId)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(start = if (compact) 0.dp else TeddSpace.s2)) {
                Text(family?.name ?: "Toutes les compétences", color = TeddTokens.ink, style = TeddType.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Only counts above one take the plural, so zero and one read "compétence".
                Text(
                    "${list.size} compétence" + (if (list.size > 1) "s" else ""),
                    color = TeddTokens.inkMuted, style = TeddType.monoSm.copy(fontSize = 11.sp),
                )
            }
            // Edit and delete need a concrete family; with none selected the header shows all
            // competences.
            if (family != null) {
                TeddIconButton(onClick = { model.editor = PortfolioEditor.Family(family) }, icon = { TeddIcon("pencil", color = TeddTokens.inkMuted, size = 14.dp) }, size = 28.dp)
                TeddIconButton(onClick = { model.confirmDelete = DeleteTarget.Family(family) }, icon = { TeddIcon("trash", color = TeddTokens.stampRed, size = 14.dp) }, size = 28.dp)
            }
            // The new competence goes to the selected family, or else to the first one; this
            // branch requires families to exist, so that fallback is never null here.
            if (model.families.isNotEmpty()) {
                // In compact mode the label is empty, leaving only the plus icon.
                TeddButton(if (compact) "" else "Nouvelle", onClick = {
                    model.editor = PortfolioEditor.Competence(null, model.selectedFamilyId ?: model.families.firstOrNull()?.id)
                }, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm, icon = "plus")
            }
        }
        val desc = family?.description
        // Null and blank descriptions are both hidden.
        if (!desc.isNullOrBlank()) {
            Text(
                desc, color = TeddTokens.inkMuted, style = TeddType.caption,
                modifier = Modifier.padding(horizontal = if (compact) 0.dp else TeddSpace.s2),
            )
        }
        // The threshold counts every competence across all families, not just the filtered list,
        // so the search field stays visible even when the current family holds few entries.
        if (model.competences.size > 4) {
            TeddField(label = "Recherche", value = model.search, onValueChange = { model.search = it }, placeholder = "Nom, description…")
        }
    }
}
