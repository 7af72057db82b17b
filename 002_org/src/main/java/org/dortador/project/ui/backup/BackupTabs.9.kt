package org.dortador.project.ui.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// ─────────────────────────────────────────────────────────────────────────────
// Stat tile
// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun StatTile(
    label: String,
    value: String,
    unit: String,
    modifier: Modifier = Modifier,
    signal: Signal = Signal.None,
) {
    TeddCard(modifier = modifier) {
        // OVERLINE label with an optional small status glyph in the corner.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The weight takes all remaining width, pushing the glyph to the row's end; one line
            // keeps tile heights even.
            Text(
                label.uppercase(),
                style = TeddType.overline,
                color = TeddTokens.inkMuted,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            when (signal) {
                Signal.Ok -> TeddIcon("check", size = 14.dp, tint = TeddTokens.success, strokeWidth = 2.dp)
                Signal.Warn -> TeddIcon("alert", size = 14.dp, tint = TeddTokens.warning)
                // No glyph is drawn, so the label gets the full row.
                Signal.None -> {}
            }
        }
        Spacer(Modifier.height(TeddSpace.s2))
        // Bottom alignment sets the small unit at the foot of the larger value.
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(value, style = TeddType.title1, color = TeddTokens.ink)
            // Skipping an empty unit avoids a trailing 6.dp gap from spacedBy.
            if (unit.isNotEmpty()) {
                // The bottom padding lifts the unit off the row's bottom edge.
                Text(
                    unit,
                    style = TeddType.caption,
                    color = TeddTokens.inkMuted,
                    maxLines = 1,
                    modifier = Modifier.padding(bottom = 5.dp),
                )
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Auto-backup toggle
// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun AutoBackupToggle(settings: BackupSettings, onSettingsChange: (BackupSettings) -> Unit) {
    // The lambda is remembered per settings value and callback, so each toggle flips the current
    // autoBackup; keyed only on the callback, it would keep flipping a stale snapshot.
    ToggleSwitch(
        on = settings.autoBackup,
        onToggle = remember(onSettingsChange, settings) {
            { onSettingsChange(settings.copy(autoBackup = !settings.autoBackup)) }
        },
    )
}

/** Applies the backup frequency picked by its key. */
private fun onFrequencySelected(
    settings: BackupSettings,
    onSettingsChange: (BackupSettings) -> Unit,
): (String) -> Unit = { key ->
    onSettingsChange(settings.copy(frequency = BackupFrequency.fromKey(key)))
}
