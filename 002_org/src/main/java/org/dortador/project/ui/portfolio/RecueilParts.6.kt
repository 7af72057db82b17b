package org.dortador.project.ui.portfolio

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.valriza.db.Competence
import com.valriza.db.Competence_family
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

private fun Competence_family.dot() = this.color

@Composable
fun CompetencesList(model: PortfolioModel, compact: Boolean, onOpen: (Competence) -> Unit) {
    val list = model.competencesOf(model.selectedFamilyId)
    // With no family at all, the creation prompt replaces the list and its empty-state text.
    if (model.families.isEmpty()) { RecueilEmpty(model); return }
    if (list.isEmpty()) {
        // A non-blank search gets its own message, separate from the one for an empty list.
        Text(
            if (model.search.isNotBlank()) "Aucune compétence ne correspond." else "Aucune compétence ici. Ajoute la première.",
            modifier = Modifier.padding(TeddSpace.s2), color = TeddTokens.inkMuted, style = TeddType.caption,
        )
        return
    }
    list.forEach { c ->
        val selected = !compact && c.id == model.selectedCompetenceId
        // The family name is shown only when no family is selected.
        CompetenceRow(c, model, selected, showFamily = model.selectedFamilyId == null, card = compact) { onOpen(c) }
    }
}

/** État vide du Recueil : aucune famille encore. */
@Composable
fun RecueilEmpty(model: PortfolioModel) {
    TeddEmptyState(
        title = "Un recueil vide",
        icon = "portfolio",
        body = "Commence par une famille (« Données », « Communication »…), puis décris chaque compétence en critères observables que tu évalueras sur quatre niveaux.",
        actionLabel = "Créer une famille",
        onAction = { model.editor = PortfolioEditor.Family(null) },
    )
}

// ─── Compétence (dans le carnet) ─────────────────────────────────────────────
