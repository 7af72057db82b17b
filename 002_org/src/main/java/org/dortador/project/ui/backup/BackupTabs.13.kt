package org.dortador.project.ui.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddScreenHeader
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

internal fun LazyListScope.historyTabItems(
    history: List<BackupEntry>,
    groups: Map<String, List<BackupEntry>>,
) {
    item {
        TeddScreenHeader(
            title = "Historique",
            subtitle = if (history.isEmpty()) {
                "Chaque synchronisation laisse une ligne ici."
            } else {
                "${history.size} cycle${if (history.size > 1) "s" else ""} sur ${groups.size} jour${if (groups.size > 1) "s" else ""}."
            },
        )
    }
    if (history.isEmpty()) {
        item {
            TeddEmptyState(
                icon = "clock",
                title = "Pas encore d'historique",
                body = "Lancez une première synchronisation — le journal se remplira.",
            )
        }
    }
    // Each day is a lazy-list key, and Compose requires keys to be unique; the Map's keys
    // guarantee that.
    groups.forEach { (day, entries) ->
        item(key = day) { historyDayItem(day, entries) }
    }
}

@Composable
internal fun exportCardSize(size: Int) {
    // The value is shown as given, with no unit conversion, so callers pass kilobytes.
    Text(
        "≈ $size Ko",
        style = TeddType.monoSm,
        color = TeddTokens.inkMuted,
    )
}

@Composable
internal fun ColumnScope.exportCardBody(
    desc: String,
    downloadEnabled: Boolean,
    onDownload: () -> Unit,
    onSync: (() -> Unit)?,
    syncEnabled: Boolean,
) {
    // A fixed height gives every card the same text block whatever the description length, so the
    // button row sits at the same offset.
    Text(desc, style = TeddType.body, color = TeddTokens.inkMuted,
        modifier = Modifier.height(66.dp))
    Row(
        Modifier.padding(top = TeddSpace.s4),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        verticalAlignment = Alignment.Top,
    ) {
        TeddButton(
            label = "Télécharger",
            onClick = onDownload,
            kind = TeddButtonKind.Primary,
            enabled = downloadEnabled,
            icon = "arrow-down",
        )
        // A null callback hides the sync button, and syncEnabled is then ignored.
        if (onSync != null) {
            TeddButton(
                label = "Synchroniser",
                onClick = onSync,
                kind = TeddButtonKind.Secondary,
                enabled = syncEnabled,
                icon = "repeat",
            )
        }
    }
    if (!downloadEnabled) {
        Text(
            "Le téléchargement n'est pas disponible sur cette plateforme.",
            style = TeddType.caption,
            color = TeddTokens.inkMuted,
            modifier = Modifier.padding(top = TeddSpace.s2),
        )
    }
}

@Composable
internal fun FlowRowScope.chipFlowContent(
    modules: List<BackupModule>,
) {
    modules.forEach { module -> ModuleChip(module) }
}
