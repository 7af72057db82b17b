package org.dortador.project.ui.watch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.server.ServerSession
import org.dortador.project.sync.SyncStatus
import org.dortador.project.sync.SyncUiState
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.settings.SyncBindings

/**
 * Account page item showing the connected server and the current sync status.
 */
@Composable
private fun accountSyncStatusItem(bindings: SyncBindings?, session: ServerSession, item: LazyItemScope) {
    // Null bindings give a null state, so the status reads "En attente". Otherwise each new state
    // from the flow recomposes this item.
    val syncState: SyncUiState? = bindings?.state?.collectAsState()?.value
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Synchronisée",
            color = TeddTokens.ink,
            style = TeddType.bodyStrong,
        )
        Text(
            text = session.url.removePrefix("https://").removePrefix("http://"),
            color = TeddTokens.inkMuted,
            style = TeddType.caption,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = when {
                // Order matters: an exchange in progress is reported before any stored error, and
                // an error is reported before the pending count.
                syncState == null -> "En attente"
                syncState.status == SyncStatus.Syncing -> "Échange en cours…"
                syncState.errorMessage != null -> "Dernier échange en échec"
                // Only a positive count is shown, e.g. 3 gives "3 à envoyer". Zero falls through
                // to "À jour".
                syncState.pendingChanges > 0 -> "${syncState.pendingChanges} à envoyer"
                else -> "À jour"
            },
            color = if (syncState?.errorMessage != null) TeddTokens.danger else TeddTokens.inkSubtle,
            style = TeddType.caption,
        )
    }
}

@Composable
private fun syncNowItem(bindings: SyncBindings?, item: LazyItemScope) {
    // Keyed on bindings so the click handler is rebuilt when they change. With null bindings a
    // click does nothing.
    TeddButton(
        "Synchroniser",
        remember(bindings) { { bindings?.onSyncNow() } },
        kind = TeddButtonKind.Primary,
        size = TeddButtonSize.Sm,
    )
}

@Composable
private fun signOutItem(scope: CoroutineScope, session: ServerSession, item: LazyItemScope) {
    // Each click launches its own signOut coroutine in the given scope.
    TeddButton(
        "Se déconnecter",
        remember(scope, session) { { scope.launch { session.signOut() } } },
        kind = TeddButtonKind.Ghost,
        size = TeddButtonSize.Sm,
    )
}

@Composable
private fun serverUrlFieldItem(urlDelegate: MutableState<String>, item: LazyItemScope) {
    TeddField(
        "Serveur",
        urlDelegate.value,
        remember { { value: String -> urlDelegate.value = value } },
        keyboardType = KeyboardType.Uri,
        placeholder = "https://…",
    )
}

@Composable
private fun emailFieldItem(emailDelegate: MutableState<String>, item: LazyItemScope) {
    TeddField(
        "E-mail",
        emailDelegate.value,
        remember { { value: String -> emailDelegate.value = value } },
        keyboardType = KeyboardType.Email,
    )
}
