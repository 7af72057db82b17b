package org.dortador.project.ui.finance

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.LocalAppSettings
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.nav.Section

// Builds the finance model, applies the initial tab when its key matches a known tab,
// and hands the content to the window-class wrapper.
@Composable
fun FinanceScreen(
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit = {},
    modifier: Modifier = Modifier,
    initialTab: String? = null,
) {
    val model = rememberFinanceModel(repos)
    // Keyed on initialTab so it reruns only when that key changes, and recompositions don't reset
    // a tab the user has picked.
    LaunchedEffect(initialTab) {
        // A key matching no tab leaves the current tab unchanged.
        val tab = FinanceTab.entries.firstOrNull { it.key == initialTab }
        if (tab != null) model.tab = tab
    }
    val hide = LocalAppSettings.current.hideBalance
    WithWindowClass(modifier.fillMaxSize()) { wc -> financeScreenContent(hide, model, repos, onNavigate, wc) }
}
