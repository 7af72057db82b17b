package org.dortador.project.ui.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.dortador.project.ui.TeddScreenHeader
import org.dortador.project.ui.TeddSpace

private val TabPadding = Modifier
    .padding(
        horizontal = TeddSpace.S8,
        vertical = TeddSpace.S6,
    )

/**
 * With a null onDownload, both cards get downloadEnabled = false. Only the JSON card can sync, and
 * only when cloudAvailable is true.
 */
@Composable
fun ExportTab(
    modules: List<BackupModule>,
    totalKb: Int,
    cloudAvailable: Boolean,
    onSyncCloud: () -> Unit,
    onDownload: ((BackupFormat) -> Unit)? = null,
) {
    // The padding comes after verticalScroll, so it sits inside the scrolled content and scrolls
    // with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .then(TabPadding),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S6),
    ) {
        TeddScreenHeader(
            title = "Exporter",
            subtitle = "Un fichier de toute la base, à garder, à envoyer ou à archiver toi-même.",
        )

        // Both cards take weight 1f, so they split the row width equally. SQL size is totalKb ×
        // 1.35 truncated toward zero: 100 gives 135, 10 gives 13.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.S4),
            verticalAlignment = Alignment.Top,
        ) {
            ExportCard(
                format = "JSON",
                desc = "Lisible et portable. Se réimporte dans dortaDor, ou se lit depuis un script.",
                icon = "notes",
                size = totalKb,
                onDownload = { onDownload?.invoke(BackupFormat.Json) },
                onSync = onSyncCloud,
                downloadEnabled = onDownload != null,
                syncEnabled = cloudAvailable,
                modifier = Modifier.weight(1f),
            )
            // SQL output is estimated larger than JSON
            ExportCard(
                format = "SQL",
                desc = "Des instructions INSERT pour PostgreSQL, compatibles Supabase. Le schéma est à part : supabase_schema.sql.",
                icon = "list",
                size = (totalKb * 1.35).toInt(),
                onDownload = { onDownload?.invoke(BackupFormat.Sql) },
                onSync = null,
                downloadEnabled = onDownload != null,
                syncEnabled = false,
                modifier = Modifier.weight(1f),
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
            SectionLabel("Modules inclus")
            // Disabled modules are left out. If none is enabled, the list is empty.
            ChipFlow(modules.filter { it.enabled })
        }
    }
}
