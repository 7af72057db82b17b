package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.server.ServerSession
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddSnackbarHost
import org.dortador.project.ui.settings.SettingsDrawerState

@Composable
private fun AdminScreenBody(
    session: ServerSession?,
    model: AdminModel?,
    drawer: SettingsDrawerState,
    bodyModifier: Modifier,
    compact: Boolean,
) {
    Box(modifier = bodyModifier) {
        // Content needs both; if either is null, the locked empty state shows instead.
        if (session != null && model != null) {
            AdminContent(
                model = model,
                session = session,
                compact = compact,
            )

            // Declared after the content so the Box draws it on top, pinned above the bottom edge.
            TeddSnackbarHost(
                state = model.snackbar,
                modifier = Modifier.align(alignment = Alignment.BottomCenter).padding(bottom = 28.dp),
            )
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // In compact mode both the label and the callback are null, so no action shows.
                // remember(drawer) keeps one bound reference per drawer, not a new one on each
                // recomposition.
                val openSettings = if (compact) null else remember(drawer) {
                    drawer::open
                }
                TeddEmptyState(
                    title = "Réservé au supra_user",
                    message = "Connecte-toi au serveur avec le compte qui tient le site, dans les Réglages.",
                    emoji = "lock",
                    actionLabel = if (compact) null else "Ouvrir les réglages",
                    onAction = openSettings,
                )
            }
        }
    }
}
