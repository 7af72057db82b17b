/*
 * Builds the phone Backup screen from small stateless composables: a header, a gap alert, a status
 * card with a sync button, export buttons, an auto-sync switch, a connection card, a hint and a
 * history list. Each one takes its values and callbacks from the caller and remembers nothing, so
 * any change shows only after the caller passes new values back.
 */
package org.dortador.project.ui.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.settings.SupabaseConnector

// Pieces of the Backup screen's compact (phone-width) layout.

@Composable
internal fun PhoneBackupHeader(title: String) {
    // The horizontal inset is a fixed 18.dp rather than a TeddSpace step, so it does not follow
    // changes to the spacing scale.
    Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = TeddSpace.s4)) {
        Text("SAUVEGARDE", color = TeddTokens.inkMuted, style = TeddType.overline)
        Text(title, color = TeddTokens.ink, style = TeddType.title1)
    }
}

@Composable
internal fun GapAlertCard(gap: BackupGap) {
    // The >= test uses BackupGapLevel's ordering, so Warning and every level after it get the
    // warning colour, while lower levels stay muted. The icon choice below repeats the same test,
    // so change both together.
    val color = if (gap.level >= BackupGapLevel.Warning) TeddTokens.warning else TeddTokens.inkMuted
    Row(
        Modifier.fillMaxWidth().background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rMd)).padding(TeddSpace.s3),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeddIcon(if (gap.level >= BackupGapLevel.Warning) "alert" else "clock", size = 16.dp, color = color)
        Text(gap.message, color = TeddTokens.ink, style = TeddType.caption)
    }
}

@Composable
internal fun StatusHeroCard(
    lastOk: BackupEntry?,
    monthCount: Int,
    totalKb: Int,
    totalRows: Int,
    cloudEnabled: Boolean,
    localOnly: Boolean,
    pendingQueue: Int,
    isSyncing: Boolean,
    onSyncNow: () -> Unit,
) {
    TeddCard(Modifier.fillMaxWidth()) {
        // A null lastOk gives "Aucune synchro réussie". Otherwise the day goes through fmtDate,
        // and the time is shown as stored in hhmm.
        Text(
            lastOk?.let { "Dernière synchro : ${fmtDate(it.dayIso)} à ${it.hhmm}" } ?: "Aucune synchro réussie",
            color = TeddTokens.ink, style = TeddType.label,
        )
        Text(
            "$monthCount ce mois · $totalRows lignes · $totalKb Ko · $pendingQueue en attente",
            color = TeddTokens.inkMuted, style = TeddType.caption,
        )
        // localOnly wins over every cloud flag. When it is set, the sync button is not drawn at
        // all, whatever cloudEnabled or isSyncing hold.
        if (localOnly) {
            Text("Tout reste sur cet appareil.", color = TeddTokens.inkMuted, style = TeddType.caption)
        } else {
            // While isSyncing is true, the button is disabled and relabelled, so a tap cannot call
            // onSyncNow again until the caller clears the flag.
            TeddButton(
                text = if (isSyncing) "Synchronisation…" else "Synchroniser",
                onClick = onSyncNow,
                kind = TeddButtonKind.Primary,
                enabled = cloudEnabled && !isSyncing,
                icon = "repeat",
                modifier = Modifier.padding(top = TeddSpace.s2),
            )
        }
    }
}

@Composable
internal fun ExportGrid(onJson: () -> Unit, onSql: () -> Unit, jsonAvailable: Boolean, sqlAvailable: Boolean) {
    // Both buttons take weight 1f and split the row evenly. Each is enabled by its own flag, so
    // one format can be off alone.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
        TeddButton(text = "Exporter en JSON", onClick = onJson, enabled = jsonAvailable, icon = "arrow-down", modifier = Modifier.weight(1f))
        TeddButton(text = "Exporter en SQL", onClick = onSql, enabled = sqlAvailable, icon = "arrow-down", modifier = Modifier.weight(1f))
    }
}

@Composable
internal fun AutoSyncToggleCard(enabled: Boolean, onToggle: (Boolean) -> Unit) {
    TeddCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Synchronisation automatique", color = TeddTokens.ink, style = TeddType.label, modifier = Modifier.weight(1f))
            // The switch sends the opposite of the enabled value passed in, so it only moves once
            // the caller stores that value and recomposes.
            ToggleSwitch(enabled, onChange = { onToggle(!enabled) })
        }
    }
}

@Composable
internal fun ConnectionCompactCard(connector: SupabaseConnector) {
    // The header always shows the success-coloured check, because this card does not test the
    // connection itself. Déconnecter calls connector.disconnect() directly, with no confirmation
    // step.
    TeddCard(Modifier.fillMaxWidth(), title = "Supabase", icon = "check", iconColor = TeddTokens.success) {
        Text(connector.currentUrl, color = TeddTokens.inkMuted, style = TeddType.monoSm)
        TeddButton(text = "Déconnecter", onClick = { connector.disconnect() }, kind = TeddButtonKind.Danger, modifier = Modifier.padding(top = TeddSpace.s2))
    }
}

@Composable
internal fun CloudOptionalHint() {
    Text(
        "La synchronisation est facultative : tout fonctionne en local, et l'export sort la base à tout moment.",
        color = TeddTokens.inkMuted, style = TeddType.caption,
    )
}

@Composable
internal fun HistorySection(history: List<BackupEntry>, cloudAvailable: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
        Text("HISTORIQUE", color = TeddTokens.inkMuted, style = TeddType.overline)
        // An empty history shows a message that depends on cloudAvailable.
        if (history.isEmpty()) {
            Text(
                if (cloudAvailable) "Aucun cycle pour l'instant." else "Pas d'historique sans synchronisation.",
                color = TeddTokens.inkMuted, style = TeddType.caption,
            )
        } else {
            TeddCard(Modifier.fillMaxWidth()) {
                // Only the first six entries are drawn, in list order, and only index 0 is passed
                // first = true.
                history.take(6).forEachIndexed { i, e -> HistoryRow(entry = e, first = i == 0) }
            }
        }
    }
}
