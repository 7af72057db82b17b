package org.dortador.project.ui.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddSurface
import org.dortador.project.ui.TeddScreenHeader

val TabPadding = Modifier.padding(
    start  = TeddSpace.s8,
    top    = TeddSpace.s6,
    end    = TeddSpace.s8,
    bottom = TeddSpace.s12,
)

@Composable
fun OverviewTab(
    history: List<BackupEntry>,
    lastOk: BackupEntry?,
    monthCount: Int,
    hoursSince: Double,
    totalKb: Int,
    modules: List<BackupModule>,
    settings: BackupSettings,
    cloudAvailable: Boolean,
    cloudEnabled: Boolean,
    lastSyncAt: Long?,
    onSettingsChange: (BackupSettings) -> Unit,
    onRunBackup: (BackupFormat) -> Unit,
) {
    // TabPadding is applied after verticalScroll, so the padding scrolls with the content instead
    // of staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .then(TabPadding),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s6),
    ) {
        TeddScreenHeader(
            title = "Sauvegarde",
            subtitle = if (lastOk != null)
                "Dernière synchronisation réussie le ${fmtDate(lastOk.dayIso)} à ${lastOk.hhmm}."
            else
                "Aucune synchronisation pour l'instant. Tes données sont sur cet appareil.",
            actions = { overviewTabHeaderActions(onRunBackup, cloudAvailable, cloudEnabled, this) },
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s4),
        ) {
            // The Ok threshold of 2 matches the "sur 2 visées" text, so change both together. Zero
            // or one backup this month gives Warn.
            StatTile(
                label  = "Ce mois",
                value  = "$monthCount",
                unit   = "sur 2 visées",
                modifier = Modifier.weight(1f),
                signal = if (monthCount >= 2) Signal.Ok else Signal.Warn,
            )
            // hoursSince is infinite when there has never been a backup: the tile then shows a
            // dash, no unit and no warning. Otherwise toInt truncates, so 25.9 shows "25". Warn
            // starts only above 24, so exactly 24 stays None.
            StatTile(
                label  = "Dernière",
                value  = if (hoursSince.isInfinite()) "—" else "${hoursSince.toInt()}",
                unit   = if (hoursSince.isInfinite()) "" else "h plus tôt",
                modifier = Modifier.weight(1f),
                signal = if (hoursSince.isInfinite().not() && hoursSince > 24) Signal.Warn else Signal.None,
            )
            StatTile(
                label  = "Volume",
                value  = "$totalKb",
                unit   = "Ko",
                modifier = Modifier.weight(1f),
            )
            // This counts only enabled modules against the full list, e.g. 3 enabled of 5 shows "3
            // sur 5".
            StatTile(
                label  = "Modules",
                value  = "${modules.count { m -> m.enabled }}",
                unit   = "sur ${modules.size}",
                modifier = Modifier.weight(1f),
            )
        }
        PolicyCard(settings = settings, onSettingsChange = onSettingsChange)
        NextBackupCard(
            cloudAvailable = cloudAvailable,
            cloudEnabled   = cloudEnabled,
            autoEnabled    = settings.autoBackup,
            frequency      = settings.frequency,
            lastSyncAt     = lastSyncAt,
        )
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
            SectionLabel("Activité récente")
            // An empty history shows plain text instead of the surfaced card.
            if (history.isEmpty()) {
                Text(
                    "Aucun cycle pour l'instant.",
                    color = TeddTokens.inkMuted,
                    style = TeddType.body,
                )
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .teddSurface(TileShape),
                ) {
                    // Only the first six entries are shown, in list order. Only index 0 is passed
                    // first = true.
                    history.take(6).forEachIndexed { i, e ->
                        HistoryRow(entry = e, first = i == 0)
                    }
                }
            }
        }
    }
}

private val TileShape = RoundedCornerShape(TeddTokens.rMd)
