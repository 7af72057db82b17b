package org.dortador.project.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.settings.SettingsDrawerState

/**
 * Lays out the admin screen's row: the navigation rail, the optional sidebar
 * and the body content.
 */
@Composable
private fun AdminScreenContent(
    onNavigate: (Section) -> Unit,
    drawer: SettingsDrawerState,
    model: AdminModel?,
    body: @Composable (Modifier, Boolean) -> Unit,
) {
    Row(
        Modifier.fillMaxSize().background(TeddTokens.bg),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The menu action is remembered per drawer, so the rail gets the same reference across
        // recompositions until the drawer state object changes.
        TeddNavRail(
            active = Section.Admin,
            onItemClick = onNavigate,
            menuAction = remember(drawer) { drawer::open },
        )
        // The sidebar is hidden while an editor is open.
        if (model != null && model.editor == null) {
            AdminSidebar(model)
        }
        // The body gets weight 1f, so it fills whatever width the rail and sidebar leave; weight
        // only exists inside this Row's scope.
        body(Modifier.weight(1f).fillMaxSize(), false)
    }
}
