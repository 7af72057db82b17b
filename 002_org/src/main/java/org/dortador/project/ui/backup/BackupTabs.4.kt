package org.dortador.project.ui.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTagTone
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// One row of the backup history: the status icon, the trigger and destination, the note,
// and the time and size on the right. Every row but the first gets a divider above it.

@Composable
fun HistoryRow(
    entry: BackupEntry,
    first: Boolean,
) {
    val (statusColor, statusIcon, statusWord) =
        when (entry.status) {
            BackupStatus.Success -> Triple(TeddTokens.success, "check", "Réussie")
            // Partial and Failed share the alert icon and differ only by colour and word.
            BackupStatus.Partial -> Triple(TeddTokens.warning, "alert", "Partielle")
            BackupStatus.Failed -> Triple(TeddTokens.danger, "alert", "Échouée")
        }
    Column {
        // The first row has no divider, so the list never starts with a line.
        if (!first) Box(Modifier.fillMaxWidth().height(1.dp).background(TeddTokens.line))
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = TeddSpace.s4, vertical = TeddSpace.s3),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
        ) {
            TeddIcon(statusIcon, size = 18.dp, tint = statusColor, strokeWidth = 2.dp)
            // The weight lets this column take the leftover width, which keeps the time and size
            // pinned to the right edge.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalAlignment = Alignment.CenterVertically) {
                    Text("$statusWord · ${entry.trigger.label}", color = TeddTokens.ink, style = TeddType.label)
                    TeddTag(entry.destination.label, tone = TeddTagTone.Outline)
                }
                // A null note adds no caption line.
                entry.note?.let { Text(it, color = TeddTokens.inkMuted, style = TeddType.caption) }
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(entry.hhmm, color = TeddTokens.ink, style = TeddType.monoSm)
                // Only counts above 1 take the plural "s", so 0 and 1 stay singular.
                Text(
                    "${entry.sizeKb} ligne${if (entry.sizeKb > 1) "s" else ""} · ${formatDuration(entry.durationSec)} s",
                    color = TeddTokens.inkMuted,
                    style = TeddType.monoSm.copy(fontSize = 11.sp),
                )
            }
        }
    }
}

/** Seconds with one decimal and a comma as separator, e.g. "0,4"; extra digits are cut off. */
private fun formatDuration(d: Double): String {
    // Multiplying by ten and truncating keeps exactly one decimal without rounding, e.g. 2.37
    // gives 23, shown as "2,3". This holds for non-negative d.
    val tenths = (d * 10).toInt()
    return "${tenths / 10},${tenths % 10}"
}
