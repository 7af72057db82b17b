/*
 * Composables for a watch UI: a focus-timer face, a business-card QR page, and account-page items
 * for sync and sign-in. TimerFace reads timer values from FocusModel and the controller's item-id
 * flow, draws the ring through drawTimerRing, and sends button taps back to the model's start,
 * pause and stop methods. CardPage turns the settings bio into a BusinessCard, encodes its vCard
 * as a QR code and draws the modules. The account items read SyncBindings state and the
 * ServerSession, and the text fields write edits straight into MutableState objects owned by the
 * caller.
 */
package org.dortador.project.ui.watch

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.card.BusinessCard
import org.dortador.project.card.QrCode
import org.dortador.project.server.ServerSession
import org.dortador.project.sync.SyncStatus
import org.dortador.project.sync.SyncUiState
import org.dortador.project.ui.LocalAppSettings
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.focus.FocusModel
import org.dortador.project.ui.focus.FocusTimerController
import org.dortador.project.ui.settings.SyncBindings

// Timer screen: progress ring behind the current label, countdown, timer controls and open-task count.
@Composable
internal fun TimerFace(model: FocusModel, contentPadding: Dp, screenHeight: Dp, openTasks: Int) {
    // The timer values are read once here, so the Canvas draw lambda gets them as plain arguments.
    val progress = model.timerProgress
    val line = TeddTokens.line
    val lime = TeddTokens.lime

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(screenHeight),
        contentAlignment = Alignment.Center,
    ) {
        // The ring canvas fills the whole Box, inset 5dp from the edge. The Column is declared
        // after it, so the text and buttons draw on top of the ring.
        Canvas(modifier = Modifier.fillMaxSize().padding(5.dp)) {
            drawTimerRing(line, model, lime, progress)
        }
        Column(
            modifier = Modifier.padding(horizontal = contentPadding),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // collectAsState subscribes to the controller's item-id flow, so the label recomposes
            // when the timed item changes. The id lookup gives null when no item matches.
            val timerItemId by FocusTimerController.itemId.collectAsState()
            val session = model.items.firstOrNull { it.id == timerItemId }
            val sessionTitle = session?.let { model.resolveMeta(it).title }
            // When idle the label always reads "Focus". While active it shows the session title,
            // or "Course libre" if there is no matching item or its title is null.
            val modeLabel = when {
                !model.timerActive -> "Focus"
                else -> sessionTitle ?: "Course libre"
            }
            Text(
                text = modeLabel,
                color = TeddTokens.inkMuted,
                style = TeddType.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // An active timer shows the remaining seconds formatted by clock. An idle timer shows
            // the configured length, so timerMinutes = 25 gives "25 min".
            val timeLabel = if (model.timerActive) clock(model.timerRemainingSec) else "${model.timerMinutes} min"
            Text(
                text = timeLabel,
                color = if (model.timerPaused) TeddTokens.inkMuted else TeddTokens.ink,
                style = TeddType.timer.copy(fontSize = 42.sp, lineHeight = 44.sp),
            )
            // The remote device name is used only while the timer is active, so a leftover
            // remoteTimerDevice is hidden when idle.
            val cloudDevice = if (model.timerActive) model.remoteTimerDevice else null
            if (cloudDevice != null) {
                Text(
                    text = "sur $cloudDevice",
                    color = TeddTokens.inkSubtle,
                    style = TeddType.caption,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.height(2.dp))
            // When idle there is a single start button. When active there is a pause/resume toggle
            // plus a stop button.
            if (!model.timerActive) {
                RoundAction("play", "Démarrer", filled = true) { model.startTimer() }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // The icon and accessibility label flip on timerPaused, while the click always
                    // calls togglePause.
                    RoundAction(
                        icon = if (model.timerPaused) "play" else "pause",
                        label = if (model.timerPaused) "Reprendre" else "Pause",
                        filled = true,
                    ) { model.togglePause() }
                    RoundAction("x", "Arrêter", filled = false) { model.stopTimer() }
                }
            }
            Row(
                modifier = Modifier.padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Zero shows a bare heading, 1 is singular and anything else is plural, so 3 gives
                // "3 tâches".
                val label = when (openTasks) {
                    0 -> "Tâches"
                    1 -> "1 tâche"
                    else -> "$openTasks tâches"
                }
                Text(
                    text = label,
                    color = TeddTokens.inkSubtle,
                    style = TeddType.caption,
                )
                TeddIcon("chevron-down", size = 12.dp, tint = TeddTokens.inkSubtle)
            }
        }
    }
}

// Round action button: a circular clickable box with a centred icon.
@Composable
private fun RoundAction(icon: String, label: String, filled: Boolean, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the click area are
    // circular. onClickLabel supplies the spoken label, because no text is drawn.
    Box(
        Modifier.size(44.dp).clip(CircleShape).background(if (filled) TeddTokens.lime else TeddTokens.surfaceSunken).clickable(onClickLabel = label, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { TeddIcon(icon, size = 20.dp, tint = if (filled) TeddTokens.onLime else TeddTokens.ink) }
}

// Shows the business card's QR code, or a hint when the card is empty or too long.
@Composable
internal fun CardPage(inset: Dp) {
    val settings = LocalAppSettings.current
    // Decoding is keyed on the bio string, so it reruns only when the bio changes. The QR is keyed
    // on the decoded card and is re-encoded only when the card differs.
    val card = remember(settings.bio) { BusinessCard.decode(settings.bio) }
    val qr = remember(card) {
        // An empty card never reaches the encoder. A null result for a non-empty card is shown
        // below as the "too long" hint.
        if (card.isEmpty()) null else QrCode.encode(card.toVCard())
    }
    // The inset is scaled down slightly, so an inset of 10dp gives 9dp of padding.
    Box(
        modifier = Modifier.fillMaxSize().padding(inset * 0.9f),
        contentAlignment = Alignment.Center,
    ) {
        if (qr == null) {
            Text(
                if (card.isEmpty()) "Remplis ta carte de visite sur le téléphone : son code apparaîtra ici."
                else "La carte est trop longue pour un code QR.",
                color = TeddTokens.inkMuted, style = TeddType.caption, textAlign = TextAlign.Center,
            )
        } else {
            // The canvas gets a white rounded background, and drawQrModules paints the modules
            // over it.
            Canvas(
                Modifier.fillMaxSize()
                    .background(Color.White, RoundedCornerShape(TeddTokens.rSm)),
            ) {
                drawQrModules(qr)
            }
        }
    }
}

/**
 * Account page item showing the connected server and the current sync status.
 */
@Composable
internal fun accountSyncStatusItem(bindings: SyncBindings?, session: ServerSession, item: LazyItemScope) {
    // With no bindings, syncState stays null and the status reads "En attente".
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
        // Only the scheme is stripped for display. An https URL matches the first removePrefix and
        // the second then does nothing; other schemes are shown unchanged.
        Text(
            text = session.url.removePrefix("https://").removePrefix("http://"),
            color = TeddTokens.inkMuted,
            style = TeddType.caption,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Branch order sets priority: Syncing beats an error, and an error beats pending changes.
        // For example, idle status, no error and pendingChanges = 2 gives "2 à envoyer".
        Text(
            text = when {
                syncState == null -> "En attente"
                syncState.status == SyncStatus.Syncing -> "Échange en cours…"
                syncState.errorMessage != null -> "Dernier échange en échec"
                syncState.pendingChanges > 0 -> "${syncState.pendingChanges} à envoyer"
                else -> "À jour"
            },
            color = if (syncState?.errorMessage != null) TeddTokens.danger else TeddTokens.inkSubtle,
            style = TeddType.caption,
        )
    }
}

/**
 * The sync button calls onSyncNow on the bindings. The click lambda is remembered per bindings
 * instance, and with null bindings a click does nothing.
 */
@Composable
internal fun syncNowItem(bindings: SyncBindings?, item: LazyItemScope) {
    TeddButton(
        "Synchroniser",
        remember(bindings) { { bindings?.onSyncNow() } },
        kind = TeddButtonKind.Primary,
        size = TeddButtonSize.Sm,
    )
}

/**
 * The click lambda is kept across recompositions until scope or session changes, and each click
 * starts a new coroutine.
 */
@Composable
internal fun signOutItem(scope: CoroutineScope, session: ServerSession, item: LazyItemScope) {
    // Each click launches its own signOut coroutine in the given scope; a failure is ignored.
    TeddButton(
        "Se déconnecter",
        remember(scope, session) { { scope.launch { SignOutCoroutine(session)(this) } } },
        kind = TeddButtonKind.Ghost,
        size = TeddButtonSize.Sm,
    )
}

/**
 * remember has no key, so the lambda created on first composition keeps writing to the urlState
 * captured then. The Uri keyboard and placeholder hint at the expected format.
 */
@Composable
internal fun serverUrlFieldItem(urlState: MutableState<String>, item: LazyItemScope) {
    TeddField(
        "Serveur",
        urlState.value,
        remember { { value: String -> urlState.value = value } },
        keyboardType = KeyboardType.Uri,
        placeholder = "https://…",
    )
}

/**
 * Same pattern as the server field: the unkeyed remembered setter writes each edit into
 * emailState, with an email keyboard and no placeholder.
 */
@Composable
internal fun emailFieldItem(emailState: MutableState<String>, item: LazyItemScope) {
    TeddField(
        "E-mail",
        emailState.value,
        remember { { value: String -> emailState.value = value } },
        keyboardType = KeyboardType.Email,
    )
}
