package org.dortador.project.ui.portfolio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.settings.SettingsDrawerState

/**
 * Wide Portfolio layout: the nav rail beside a column holding the header,
 * a one-pixel divider and the content of the selected tab.
 */
@Composable
private fun PortfolioExpandedContent(
    model: PortfolioModel,
    onNavigate: (Section) -> Unit,
    drawer: SettingsDrawerState,
) {
    Row(
        Modifier
            .fillMaxSize()
            .background(TeddTokens.bg),
        verticalAlignment = Alignment.Top,
    ) {
        TeddNavRail(
            active = Section.Portfolio,
            onNavigate = onNavigate,
            onMenuOpen = remember(drawer) { drawer::open },
        )
        // weight(1f) gives this column all the width the rail leaves, so the header, the divider
        // and the tab content never extend under the rail.
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = TeddSpace.S8,
                        top = TeddSpace.S6,
                        end = TeddSpace.S8,
                        bottom = TeddSpace.S5,
                    ),
            ) {
                PortfolioHeader(model, compact = false)
            }
            // The divider spans only the content column, not the rail.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(TeddTokens.line),
            )
            when (model.tab) {
                PortfolioTab.Recueil -> RecueilExpanded(model)
                PortfolioTab.Portfolio -> PiecesExpanded(model)
            }
        }
    }
}
