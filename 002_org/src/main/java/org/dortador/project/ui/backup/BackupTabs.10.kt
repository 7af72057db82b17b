package org.dortador.project.ui.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTab
import org.dortador.project.ui.TeddTabs
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Content of the policy card: automatic sync row, frequency tabs and explanatory text.
@Composable
private fun ColumnScope.cardContent(settings: BackupSettings, onSettingsChange: (BackupSettings) -> Unit) {
    SectionLabel("Planification")
    Spacer(Modifier.height(TeddSpace.S4))
    Column(
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S4),
        horizontalAlignment = Alignment.Start,
    ) {
        PolicyRow("Synchronisation automatique") {
            // Switching either way also resets limitReason to null.
            Switch(
                checked = settings.autoBackupEnabled,
                onCheckedChange = { onSettingsChange(settings.copy(autoBackupEnabled = it, limitReason = null)) },
            )
        }
        // Frequency stays editable while automatic sync is off. Changing it keeps
        // autoBackupEnabled and limitReason as they are.
        PolicyRow("Fréquence") {
            // Tabs are built from BackupFrequency.entries, so any selected key maps back to an
            // entry. Keys must stay unique: first() returns the earliest match and throws if a key
            // has no entry.
            TeddTabs(
                tabs = BackupFrequency.entries.map { TeddTab(it.key, it.label) },
                selectedKey = settings.frequency.key,
                onSelected = { key ->
                    onSettingsChange(settings.copy(frequency = BackupFrequency.entries.first { it.key == key }))
                },
            )
        }
    }
    Spacer(Modifier.height(TeddSpace.S4))
    Text(
        text = "La planification ne tourne que si la synchronisation est active. " +
            "La base locale, elle, est toujours là : l'onglet Exporter en sort une copie quand tu veux.",
        style = TeddType.caption,
        color = TeddTokens.inkMuted,
    )
}
