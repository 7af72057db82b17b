package org.dortador.project.ui.portfolio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddScreenHeader
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.settings.SettingsDrawerHost
import org.dortador.project.ui.settings.rememberSettingsDrawer

// ---- Header ----------------------------------------------------------------

/**
 * Screen header. Compact: a single row with the title, the tabs and the export menu.
 * Otherwise: a [TeddScreenHeader] whose subtitle depends on the selected tab.
 */
@Composable
private fun PortfolioHeader(model: PortfolioModel, compact: Boolean) {
    if (compact) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the title all leftover width, pushing the tabs and export menu to
            // the end.
            Text("Portfolio", style = TeddType.title1, color = TeddTokens.ink, modifier = Modifier.weight(1f))
            // Both layouts read and write the same model.tab, so switching between compact and
            // expanded keeps the selected tab.
            PortfolioTabs(model.tab, { model.tab = it })
            ExportMenu(model)
        }
    } else {
        TeddScreenHeader(
            title = "Portfolio",
            subtitle = when (model.tab) {
                // This when has no else branch, so a new PortfolioTab value will not compile until
                // it gets a subtitle here.
                PortfolioTab.Recueil -> "Ce que tu sais faire, par famille, critère par critère, évalué par toi."
                PortfolioTab.Portfolio -> "Ce que tu as réalisé, raconté, et les compétences que ça démontre."
            },
            trailing = {
                PortfolioTabs(model.tab, { model.tab = it })
                ExportMenu(model)
            },
        )
    }
}

// ---- Wrappers --------------------------------------------------------------

/** Expanded layout, hosted inside the settings drawer. */
@Composable
private fun PortfolioExpanded(model: PortfolioModel, onNavigate: (Section) -> Unit) {
    val settingsDrawerState = rememberSettingsDrawer()
    SettingsDrawerHost(settingsDrawerState, onNavigate) {
        PortfolioHeader(model, compact = false)
    }
}

/** A 1dp full-height vertical rule. */
@Composable
private fun ColumnRule() {
    // The height comes only from the parent's bounds. fillMaxHeight has nothing to fill under an
    // unbounded max height, so the rule then gets no visible height.
    Box(Modifier.width(1.dp).fillMaxHeight().background(TeddTokens.line))
}
