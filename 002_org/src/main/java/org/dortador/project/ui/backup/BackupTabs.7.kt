package org.dortador.project.ui.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.dortador.project.ui.TeddScreenHeader
import org.dortador.project.ui.TeddSpace

/** Marges intérieures communes aux onglets. */
private val TabPadding = Modifier.padding(
    horizontal = TeddSpace.S4, vertical = TeddSpace.S2,
)

/**
 * Onglet « Modules inclus » : les modules de la sauvegarde, par rangées de trois.
 */
@Composable
fun ModulesTab(modules: List<BackupModule>) {
    val totalRows = modules.sumOf { it.rowCount }
    val totalKb = modules.sumOf { it.sizeKb }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .then(TabPadding),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S6),
    ) {
        // The plural "s" is added only above one, so 0 and 1 read "ligne" and 2 reads "lignes", as
        // French does.
        TeddScreenHeader(
            title = "Modules inclus",
            description = "Ce que contient la base, module par module : " +
                "$totalRows ligne${if (totalRows > 1) "s" else ""}, " +
                "environ $totalKb Ko. Tout part et revient ensemble à " +
                "chaque synchronisation.",
        )
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S4)) {
            // Chunks of three, so 7 modules give rows of 3, 3 and 1, and the last row gets two
            // weighted spacers. An empty list draws no rows, only the header.
            modules.chunked(3).forEach { rowModules ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(TeddSpace.S4),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every card and spacer has weight 1, so each of the three slots gets an equal
                    // share of the row.
                    rowModules.forEach { m ->
                        ModuleCard(m, modifier = Modifier.weight(1f))
                    }
                    // Fill an incomplete last row so the cards keep the same width
                    repeat(3 - rowModules.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
