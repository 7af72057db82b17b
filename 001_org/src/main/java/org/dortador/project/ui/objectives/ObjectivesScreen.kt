package org.dortador.project.ui.objectives

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.nav.NavIntent
import org.dortador.project.ui.nav.Section

@Composable
fun ObjectivesScreen(
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val model = rememberObjectivesModel(repos)

    // Open the detail view for an objective id handed over by navigation, if any.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the screen enters composition and is not repeated
        // on recomposition.
        NavIntent.consumeObjective()?.let { model.setDetailObjectiveId(it) }
    }

    // Lay out according to the current window class.
    WithWindowClass(modifier.fillMaxSize()) { wc ->
        if (wc == WindowClass.Expanded) {
            ExpandedLayout(model = model, repos = repos, onNavigate = onNavigate)
        } else {
            // Every window class other than Expanded falls back to the compact layout.
            CompactLayout(model = model, repos = repos, onNavigate = onNavigate)
        }
    }
}
