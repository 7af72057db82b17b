package org.dortador.project.ui.finance

import androidx.compose.runtime.Composable
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.LocalAppSettings
import org.dortador.project.ui.TeddSnackbarHost
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.settings.SettingsDrawerHost
import org.dortador.project.ui.settings.rememberSettingsDrawer

// The expanded finance layout reads the app settings, sets up the settings drawer and
// shows the dialogs and the snackbar host for the finance model.
// Members used here, declared elsewhere in the file:
//   private fun FinanceDialogs(model: FinanceModel, repos: TeddRepositories)
//   private fun FinanceExpandedContent(onNavigate: (Section) -> Unit, drawer: SettingsDrawerState, model: FinanceModel, appSettings: AppSettings)
@Composable private fun FinanceExpandedLayout(
    model: FinanceModel, repos: TeddRepositories, onNavigate: (Section) -> Unit,
) {
    val appSettings = LocalAppSettings.current
    // The same drawer state goes to both the host and the content, letting the content control the
    // drawer.
    val drawer = rememberSettingsDrawer()
    SettingsDrawerHost(drawer, onNavigate) {
        FinanceExpandedContent(onNavigate, drawer, model, appSettings)
    }
    // Dialogs and the snackbar host sit outside the SettingsDrawerHost content lambda, so they are
    // not part of the drawer's content slot.
    FinanceDialogs(model, repos)
    TeddSnackbarHost(model.snackbar)
}
