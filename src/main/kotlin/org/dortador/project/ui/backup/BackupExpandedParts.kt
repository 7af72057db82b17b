/*
 * Builds the Compose pieces of the backup screen's expanded layout: a dismissible status banner, a
 * resizable side pane, a pulsing dot and a toggle switch. BackupSidebar holds no state of its own.
 * It receives the selected tab, the history count and the sync flags from its caller, and reports
 * tab clicks and switch flips back through callbacks. When collapsed it shows a rail with one item
 * per tab. When expanded it shows tab rows, then a server card, then a live-sync card. Both cards
 * go through the private StatusCard, which picks its icon, colours and texts from boolean inputs;
 * SyncLiveCard puts a ToggleSwitch in the card's trailing slot only when sync is available.
 */
package org.dortador.project.ui.backup

import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.PaneRailItem
import org.dortador.project.ui.PaneSpec
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddFilterRow
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddPaneRail
import org.dortador.project.ui.TeddSidePane
import org.dortador.project.ui.teddClickable

/**
 * This is the only spec passed to TeddSidePane in BackupSidebar; the string key and the four dp
 * values are read by PaneSpec.
 */
private val BACKUP_PANE = PaneSpec("backup.sidebar", 248.dp, 200.dp, 400.dp, 150.dp)

/** Pastille colorée, pulsante si [animate]. */
@Composable
fun PulseDot(color: Color, size: Dp = 6.dp, animate: Boolean = true) {
    // The early return skips creating the infinite transition, so a static dot runs no animation.
    if (!animate) {
        Box(Modifier.size(size).background(color, CircleShape))
        return
    }
    val t = androidx.compose.animation.core.rememberInfiniteTransition("pulse")
    // Alpha falls linearly from 1 to 0.35 over 1600 ms and then reverses, so one full fade out and
    // back takes 3200 ms and repeats forever.
    val a by t.animateFloat(
        1f, 0.35f,
        androidx.compose.animation.core.infiniteRepeatable(
            androidx.compose.animation.core.tween(1600, easing = androidx.compose.animation.core.LinearEasing),
            androidx.compose.animation.core.RepeatMode.Reverse,
        ), label = "pulse-alpha",
    )
    Box(Modifier.size(size).alpha(a).background(color, CircleShape))
}

/** Bandeau de l'etat a surveiller. */
@Composable
fun GapBanner(gap: BackupGap, onDismiss: () -> Unit, onRunNow: () -> Unit) {
    // The when must cover every BackupGapLevel because it is used as an expression. Danger and
    // Warning share the "alert" icon and differ only in their colours.
    val (c, soft, ic) = when (gap.level) {
        BackupGapLevel.Danger -> Triple(TeddTokens.danger, TeddTokens.dangerSoft, "alert")
        BackupGapLevel.Warning -> Triple(TeddTokens.warning, TeddTokens.warningSoft, "alert")
        BackupGapLevel.Info -> Triple(TeddTokens.inkMuted, TeddTokens.surfaceSunken, "clock")
        BackupGapLevel.Ok -> Triple(TeddTokens.success, TeddTokens.successSoft, "check")
    }
    // The label comes from a second when over the same level, so both mappings must be kept in
    // step when a level changes.
    val lbl = when (gap.level) {
        BackupGapLevel.Danger -> "Alerte"; BackupGapLevel.Warning -> "Avertissement"
        BackupGapLevel.Info -> "Information"; BackupGapLevel.Ok -> "À jour"
    }
    Row(
        Modifier.fillMaxWidth().background(soft, RoundedCornerShape(TeddTokens.rMd))
            .padding(start = TeddSpace.s4, top = TeddSpace.s2, end = TeddSpace.s2, bottom = TeddSpace.s2),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3), verticalAlignment = Alignment.CenterVertically,
    ) {
        TeddIcon(ic, size = 18.dp, tint = c)
        // The weight makes the text column take the remaining width, which keeps the sync button
        // and the close icon pinned to the end of the row.
        Column(Modifier.weight(1f)) {
            Text(lbl, color = c, style = TeddType.label)
            Text(gap.message, color = TeddTokens.ink, style = TeddType.caption)
        }
        // The button calls onRunNow at every level, including Ok.
        TeddButton("Synchroniser", onClick = onRunNow, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm, icon = "repeat")
        TeddIconButton(onClick = onDismiss) { TeddIcon("close", size = 14.dp) }
    }
}

/** Sidebar : onglets + carte Supabase + toggle "Synchro active". */
@Composable
fun BackupSidebar(
    tab: BackupTab,
    onTabChange: (BackupTab) -> Unit,
    historyCount: Int,
    cloudConnected: Boolean,
    projectUrl: String?,
    syncEnabled: Boolean,
    onToggleSync: (Boolean) -> Unit,
    syncAvailable: Boolean,
    pendingChanges: Int,
    syncing: Boolean,
) = TeddSidePane(BACKUP_PANE, collapsedContent = { expand ->
    TeddPaneRail(
        expand = expand,
        items = BackupTab.entries.map { t ->
            PaneRailItem(t.name, t.label, t.icon, tab == t, onClick = { onTabChange(t) })
        },
        title = "les onglets",
    )
}) {
    // The expanded content scrolls, so the two cards stay reachable when the pane is shorter than
    // its content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            "SAUVEGARDE", modifier = Modifier.padding(start = 10.dp, bottom = 6.dp),
            color = TeddTokens.inkMuted, style = TeddType.overline,
        )
        for (t in BackupTab.entries) {
            val isActive = tab == t
            // Only the History tab receives historyCount as its badge; every other tab passes null
            // as count.
            SidebarTabRow(t, isActive, if (t == BackupTab.History) historyCount else null) { onTabChange(t) }
        }
        Spacer(Modifier.height(TeddSpace.s4))
        SupabaseCard(cloudConnected, projectUrl)
        Spacer(Modifier.height(TeddSpace.s2))
        SyncLiveCard(syncAvailable, syncEnabled, pendingChanges, syncing, onToggleSync)
    }
}

/** Une ligne d'onglet de la sidebar : delegue a [TeddFilterRow]. */
@Composable
fun SidebarTabRow(tab: BackupTab, isActive: Boolean, badge: Int?, onClick: () -> Unit) =
    TeddFilterRow(tab.label, isActive, onClick, count = badge) {
        // The icon is tinted ink when the tab is active and inkMuted otherwise, matching the row's
        // selection state.
        TeddIcon(tab.icon, size = 16.dp, tint = if (isActive) TeddTokens.ink else TeddTokens.inkMuted)
    }

/**
 * Each card shows one row with an icon, a title and a detail line, and the trailing slot after
 * them. Title and detail are each capped at one line with an ellipsis, so long URLs get cut rather
 * than wrapping.
 */
@Composable
private fun StatusCard(
    icon: String, iconColor: Color, title: String, detail: String,
    note: String? = null, trailing: @Composable () -> Unit = {},
) {
    TeddCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(TeddTokens.rMd), padding = PaddingValues(TeddSpace.s3)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            TeddIcon(icon, size = 18.dp, tint = iconColor)
            Column(Modifier.weight(1f)) {
                Text(title, color = TeddTokens.ink, style = TeddType.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(detail, color = TeddTokens.inkMuted, style = TeddType.monoSm.copy(fontSize = 11.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            trailing()
        }
        // A null note drops both the caption and its top padding.
        if (note != null) Text(note, color = TeddTokens.inkMuted, style = TeddType.caption, modifier = Modifier.padding(top = TeddSpace.s2))
    }
}

/** Lien de la base (Supabase). */
@Composable
fun SupabaseCard(connected: Boolean, projectUrl: String?) = StatusCard(
    icon = if (connected) "check" else "globe",
    iconColor = if (connected) TeddTokens.success else TeddTokens.inkMuted,
    title = if (connected) "Serveur relié" else "Aucun serveur",
    detail = projectUrl ?: "non configuré",
    note = when {
        // The branches are checked in order, so being connected wins over having a URL. A URL with
        // connected false gives the "registered, sync off" text. No URL and not connected gives
        // the local-only text.
        connected -> "Synchronisation active, à la demande ou selon la fréquence choisie."
        projectUrl != null -> "Serveur enregistré, synchronisation coupée. Active-la ci-dessous."
        else -> "Tout fonctionne en local. Connecte-toi au serveur dortaDor dans les Réglages pour synchroniser."
    },
)

/** Interrupteur a pastille circulaire, de role Switch. */
@Composable
fun ToggleSwitch(on: Boolean, onChange: () -> Unit, small: Boolean = false) {
    // The track measures 36×20 dp normally and 32×18 dp when small.
    val w = if (small) 32.dp else 36.dp; val h = if (small) 18.dp else 20.dp
    // Fill and hover get the same colour for each state, so hovering does not change the track's
    // look. Role.Switch gives the box switch semantics for accessibility.
    Box(
        Modifier.size(w, h).teddClickable(onChange,
            shape = RoundedCornerShape(TeddTokens.rFull),
            fill = if (on) TeddTokens.lime else TeddTokens.lineStrong,
            hover = if (on) TeddTokens.lime else TeddTokens.lineStrong, role = Role.Switch,
        ).padding(2.dp),
    ) {
        // The thumb measures h minus 4 dp, which is 16 or 14 dp. That exactly fills the inner
        // height left by the 2 dp padding on each side. It jumps between the start and end
        // positions without animating.
        Box(
            Modifier.size(h - 4.dp).align(if (on) Alignment.CenterEnd else Alignment.CenterStart)
                .background(if (on) TeddTokens.onLime else TeddTokens.surface, CircleShape),
        )
    }
}

/** Carte de la synchro en direct, avec son interrupteur. */
@Composable
fun SyncLiveCard(available: Boolean, enabled: Boolean, pendingChanges: Int, syncing: Boolean, onToggle: (Boolean) -> Unit) = StatusCard(
    icon = when {
        // Precedence is unavailable, then syncing, then enabled. For example, available with
        // syncing and enabled both true shows the "repeat" icon in a muted tint. The success
        // colour appears only when sync is available, enabled and not currently syncing.
        !available -> "lock"; syncing -> "repeat"; enabled -> "check"; else -> "pause"
    },
    iconColor = if (available && enabled && !syncing) TeddTokens.success else TeddTokens.inkMuted,
    title = when {
        !available -> "Synchro indisponible"; syncing -> "Synchro en cours…"
        enabled -> "Synchro active"; else -> "Synchro coupée"
    },
    detail = when {
        // Unavailability overrides the count. Otherwise 0 gives "rien en attente", 1 gives "1
        // changement en attente" and 3 gives "3 changements en attente". The switch, shown only
        // when sync is available, passes the negation of enabled to onToggle.
        !available -> "connecte-toi d'abord au serveur"
        pendingChanges == 0 -> "rien en attente"
        else -> "$pendingChanges changement${if (pendingChanges > 1) "s" else ""} en attente"
    },
    trailing = {
        if (available) ToggleSwitch(enabled, onChange = { onToggle(!enabled) }, small = true)
    },
)
