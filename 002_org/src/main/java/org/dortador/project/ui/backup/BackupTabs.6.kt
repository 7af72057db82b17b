package org.dortador.project.ui.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.Ink500
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddButtonVariant
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddIcons
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTypo
import org.dortador.project.ui.VSpace

/**
 * Download and sync are enabled separately, so either one can be off alone.
 */
@Composable
private fun ExportCard(
    format: String,
    desc: String,
    icon: String,
    size: Int,
    onDownload: () -> Unit,
    onSync: () -> Unit,
    downloadEnabled: Boolean,
    syncEnabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // The card header shows the format with its icon; the estimated size sits in the trailing slot.
    TeddCard(
        modifier = modifier,
        title = format,
        icon = icon,
        trailing = { Text("$size Ko", style = TeddTypo.numMd.copy(fontSize = 12.sp)) },
    ) {
        Text(desc, style = TeddTypo.body.copy(color = Ink500))
        VSpace(TeddSpace.s2)
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            // Both buttons take weight(1f), so they split the row width evenly whatever their
            // label lengths.
            TeddButton(
                label = "Télécharger", onClick = onDownload, modifier = Modifier.weight(1f),
                variant = TeddButtonVariant.Outline, size = TeddButtonSize.Sm,
                icon = { TeddIcons.Download }, enabled = downloadEnabled,
            )
            TeddButton(
                label = "Synchroniser", onClick = onSync, modifier = Modifier.weight(1f),
                variant = TeddButtonVariant.Primary, size = TeddButtonSize.Sm,
                icon = { TeddIcons.Cloud }, enabled = syncEnabled,
            )
        }
    }
}

@Composable
private fun ChipFlow(modules: List<BackupModule>) {
    // FlowRow wraps chips onto new lines instead of clipping them, with the same gap between rows
    // as between chips. Chips keep list order, and an empty list shows no chips.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
    ) {
        modules.forEach { m -> ModuleChip(m) }
    }
}

@Composable
private fun ModuleChip(module: BackupModule) {
    // A module named "Notes" with sizeKb 12 shows "Notes · 12 Ko".
    TeddTag(label = "${module.name} · ${module.sizeKb} Ko", icon = module.icon)
}
