package org.dortador.project.ui.portfolio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valriza.db.Competence
import org.dortador.project.ui.PaneRailItem
import org.dortador.project.ui.TeddPaneRail

private fun PortfolioModel.selectCompetenceFromRecueil(competence: Competence) {
    selectedCompetenceId = competence.id
}

@Composable
private fun PortfolioModel.RecueilFamilyRail(expand: () -> Unit) {
    // For example "#1E88E5" becomes "FF1E88E5", which parses to 0xFF1E88E5, an opaque color. A
    // null color is passed to the rail item unchanged.
    val familyItems = families.map { family ->
        val color = runCatching {
            // Prepend an opaque alpha channel to the hex color; an unparsable color gives null.
            Color(("FF" + family.color.trimStart('#')).toLong(16))
        }.getOrNull()
        PaneRailItem(
            key = family.id,
            label = family.name,
            icon = family.icon,
            isActive = selectedFamilyId == family.id,
            color = color,
            onClick = { selectedFamilyId = family.id },
        )
    }
    // The fixed "all" entry comes first and clears the family filter. It is active only while no
    // family is selected, and a family item is active only when its id equals the selection.
    TeddPaneRail(
        onExpand = expand,
        items = listOf(
            PaneRailItem(
                key = "all",
                label = "Toutes les compétences",
                icon = "list",
                isActive = selectedFamilyId == null,
                onClick = { selectedFamilyId = null },
            ),
        ) + familyItems,
        title = "les familles",
    )
}

@Composable
private fun RecueilFamiliesPane(model: PortfolioModel) {
    // The column scrolls so a family list taller than the pane stays reachable.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        FamiliesColumn(model)
    }
}
