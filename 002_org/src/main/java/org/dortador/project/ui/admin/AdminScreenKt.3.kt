package org.dortador.project.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.dortador.project.server.ServerSession
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav
import org.dortador.project.ui.settings.SettingsDrawerHost
import org.dortador.project.ui.settings.SettingsDrawerState

// Compact windows stack the body above the bottom navigation; wider windows host it in the settings drawer.
@Composable
private fun adminScreenContent(
    drawer: SettingsDrawerState,
    onNavigate: (Section) -> Unit,
    body: @Composable (Modifier, Boolean) -> Unit,
    model: AdminModel,
    wc: WindowClass,
) {
    when (wc) {
        WindowClass.Compact -> Column(
            Modifier.fillMaxSize().background(TeddTokens.bg).statusBarsPadding()
        ) {
            // Weight 1 gives the body all height left after the bottom navigation, which keeps the
            // navigation pinned to the bottom edge.
            body(Modifier.weight(1f).fillMaxWidth(), true)
            // Only the navigation takes the system navigation-bar inset; the column already takes
            // the status-bar inset at the top.
            TeddBottomNav(Section.Admin, onNavigate, modifier = Modifier.navigationBarsPadding())
        }
        else ->
            SettingsDrawerHost(state = drawer, onNavigate = onNavigate) {
                adminScreenDrawerContent(onNavigate, drawer, model, body)
            }
    }
}

// Shows the open editor if there is one, otherwise the rubric content, plus the admin dialogs on top.
@Composable
private fun adminContentBody(
    model: AdminModel,
    compact: Boolean,
    session: ServerSession,
) {
    // Read once into a local so the null check smart-casts and both uses see the same editor.
    val editor = model.editor
    if (editor != null) {
        EditorScreen(model, editor, compact)
    } else {
        RubricContent(model, session, compact)
    }
    // Dialogs are composed whether or not an editor is open, so they can show over either view.
    AdminDialogs(model)
    PreviewDialog(model)
    GalleryPickerDialog(model)
}
