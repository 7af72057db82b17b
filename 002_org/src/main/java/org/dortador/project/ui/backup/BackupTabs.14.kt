package org.dortador.project.ui.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Module card — icon kept tinted for filled, ink-subtle for empty.
@Composable
private fun ColumnScope.moduleCardContent(m: BackupModule, hasData: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
        Box(
            Modifier.size(36.dp).background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.RSm)),
            contentAlignment = Alignment.Center,
        ) { TeddIcon(m.icon, null, 18.dp, tint = if (hasData) m.color else TeddTokens.inkSubtle) }
        // weight(1f) gives the text the width left after the 36dp box, so a long name ellipsizes
        // instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            // Name is dimmed to inkMuted when the module has no data.
            Text(m.name, style = TeddType.bodyStrong, color = if (hasData) TeddTokens.ink else TeddTokens.inkMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Plural "s" is added only when rowCount > 1, so 0 and 1 read singular: 1 gives "1
            // ligne · 12 Ko", 3 gives "3 lignes · 12 Ko". Without data, "vide" replaces both
            // counts.
            Text(
                if (hasData) "${m.rowCount} ligne${if (m.rowCount > 1) "s" else ""} · ${m.sizeKb} Ko" else "vide",
                style = TeddType.monoSm.copy(fontSize = 11.sp), color = TeddTokens.inkMuted,
            )
        }
    }
}
