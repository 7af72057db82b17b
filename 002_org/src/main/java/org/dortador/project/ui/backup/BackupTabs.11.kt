package org.dortador.project.ui.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Content of the next-backup card: the next sync label and its value, beside a muted subtitle.
@Composable
private fun ColumnScope.NextBackupCardContent(subtitle: String, label: String) {
    Row(
        modifier = Modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s4),
    ) {
        // Both children take weight 1f, so the label column and the subtitle split the row width
        // evenly. A long subtitle wraps within its half instead of squeezing the label.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
            SectionLabel("Prochaine synchronisation")
            Text(label, color = TeddTokens.ink, style = TeddType.title2)
        }
        // The subtitle is set in caption style and muted ink so the sync label stays the dominant
        // text.
        Text(subtitle, modifier = Modifier.weight(1f), color = TeddTokens.inkMuted, style = TeddType.caption)
    }
}
