/*
 * Shows sync progress for each table: a header, two action buttons, then one row for each tracked
 * table in SyncUiState. The composable keeps no state of its own. It reads the state it is given
 * and passes button clicks to the two callbacks. TableRow turns each SyncTableStatus into a health
 * dot, the table name with any last error, and a line of counts.
 */
package org.dortador.project.ui.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.sync.SyncTableStatus
import org.dortador.project.sync.SyncUiState
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddScreenHeader
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * Per-table sync state: local rows, rows waiting to be pushed, the server's count after a remote
 * check, and the gap between both. Used by the Tables tab and by the compact layout.
 */
@Composable
fun SyncTablesDashboard(
    state: SyncUiState,
    syncEnabled: Boolean,
    onCheckRemote: () -> Unit,
    onSyncNow: () -> Unit,
    modifier: Modifier = Modifier,
    forCompactLayout: Boolean = false,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(TeddSpace.s4)) {
        // Null until a remote check has happened. The 'T' becomes a space and at most 16
        // characters are kept. Only the wide header uses this value.
        val checked = state.remoteCheckedAt?.let { "Serveur vérifié le ${epochToIsoMinutes(it).replace('T', ' ').take(16)}." }
        // The compact layout shows only an overline, so the server check date is not shown there.
        if (forCompactLayout) {
            Text("TABLES", color = TeddTokens.inkMuted, style = TeddType.overline)
        } else {
            TeddScreenHeader(
                title = "Tables",
                subtitle = checked ?: "Lignes locales, en attente d'envoi et côté serveur, table par table.",
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            // Disabled while a check is running, so a second check cannot start until the first
            // one ends.
            TeddButton(
                text = if (state.checkingRemote) "Vérification…" else "Vérifier le serveur",
                onClick = onCheckRemote,
                kind = TeddButtonKind.Secondary,
                size = TeddButtonSize.Sm,
                enabled = syncEnabled && !state.checkingRemote,
            )
            // This button depends only on syncEnabled and stays enabled during a remote check.
            TeddButton(
                text = "Synchroniser",
                onClick = onSyncNow,
                kind = TeddButtonKind.Primary,
                size = TeddButtonSize.Sm,
                enabled = syncEnabled,
                icon = "repeat",
            )
        }
        // An empty list shows a caption instead of an empty card.
        if (state.tables.isEmpty()) {
            Text("Aucune table suivie pour l'instant.", color = TeddTokens.inkMuted, style = TeddType.caption)
        } else {
            TeddCard(Modifier.fillMaxWidth()) {
                state.tables.forEach { TableRow(it) }
            }
        }
    }
}

@Composable
private fun TableRow(t: SyncTableStatus) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = TeddSpace.s1),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot is green-toned for healthy tables and warning-toned otherwise, regardless of
        // lastError.
        Box(Modifier.size(8.dp).background(if (t.healthy) TeddTokens.success else TeddTokens.warning, CircleShape))
        Column(Modifier.weight(1f)) {
            Text(t.entity.tableName, color = TeddTokens.ink, style = TeddType.label)
            t.lastError?.let { Text(it, color = TeddTokens.danger, style = TeddType.caption) }
        }
        // A null remoteCount means the server was not counted, and it shows as "serveur ?".
        val remote = t.remoteCount?.let { "serveur $it" } ?: "serveur ?"
        // A null or zero gap adds nothing. For example, total 10, pending 2, remote 8 and gap 2
        // give "10 locales · 2 en attente · serveur 8 · écart 2".
        val gap = t.gap?.takeIf { it != 0L }?.let { " · écart $it" } ?: ""
        Text("${t.total} locales · ${t.pending} en attente · $remote$gap", color = TeddTokens.inkMuted, style = TeddType.monoSm)
    }
}
