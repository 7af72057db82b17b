package org.dortador.project.ui.portfolio

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.PaneSpec
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddSidePane
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.WidthSizeClass

private val FAMILIES_PANE = PaneSpec(widthClass = WidthSizeClass.Compact, minDp = 260.dp, targetDp = 340.dp)
private val COMPETENCES_PANE = PaneSpec(widthClass = WidthSizeClass.Medium, minDp = 420.dp, targetDp = 560.dp)

/**
 * Planche large — 2 volets de liste (familles, compétences) puis le détail de la compétence choisie.
 */
@Composable
private fun RecueilExpanded(model: PortfolioModel) {
    val visible = model.competencesOf(model.selectedFamilyId)
    val firstId = visible.firstOrNull()?.id

    // Sélectionne la première compétence visible tant qu'aucune n'est choisie.
    LaunchedEffect(firstId, model.selectedCompetence == null) {
        if (model.selectedCompetence == null) model.selectedCompetenceId = visible.firstOrNull()?.id
    }

    Row(Modifier.fillMaxSize()) {
        TeddSidePane(
            FAMILIES_PANE,
            label = "les familles",
            pane = { expand -> familiesListPane(model, this, expand) },
        ) {
            familiesListHeader(model)
        }
        TeddSidePane(
            COMPETENCES_PANE,
            label = "la liste des compétences",
            pane = { expand -> competencesListPane(visible, model, expand) },
        ) {
            competencesListHeader(model)
        }
        // Weight 1 gives the detail the width left over after both side panes.
        Box(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState())
                .padding(start = TeddSpace.s8, end = TeddSpace.s8, top = TeddSpace.s6, bottom = TeddSpace.s12),
        ) {
            // Caps the detail at 720 dp however wide the remaining space is.
            Box(Modifier.widthIn(max = 720.dp)) {
                val c = model.selectedCompetence
                if (c == null) {
                    // With no competences at all the detail area stays blank rather than asking
                    // for a choice that cannot be made.
                    if (model.competences.isNotEmpty()) {
                        TeddEmptyState(
                            title = "Choisis une compétence",
                            subtitle = "Ses critères et les pièces qui la démontrent s'affichent ici.",
                            painterKey = "portfolio",
                        )
                    }
                } else {
                    CompetenceDetail(c, model, false)
                }
            }
        }
    }
}
